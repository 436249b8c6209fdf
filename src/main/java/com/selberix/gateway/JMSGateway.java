package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;

import java.net.Socket;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A gateway that also receives JMS messages for the server.
 */
public class JMSGateway extends JavaGateway {
	private static final Class<?>[] MESSAGE_TYPES = { TextMessage.class, BytesMessage.class, MapMessage.class,
			ObjectMessage.class, StreamMessage.class };

	JMSGateway(Socket sock, int portNumber, LogFileStream log, byte[] hash) throws Exception {
		super(sock, portNumber, log, hash);
	}

	/**
	 * Receives the next message of a consumer within a timeout in milliseconds, and replies with
	 * it, or with null when none came in time.
	 */
	void getJMSMessage() throws Exception {
		try {
			String oref = inMessage.wire.getString();
			long timeout = inMessage.wire.getLong();

			if (logFile != null) {
				logFile.logApi(" >> JMS_GET_MESSAGE: " + oref);
			}

			MessageConsumer consumer = (MessageConsumer) orefRegistry.get(oref);
			if (consumer == null) {
				throw new GatewayException("No message consumer found: " + oref);
			}
			Message message = consumer.receive(timeout);

			outMessage.wire.writeHeader(MESSAGE_JMS_GET_MESSAGE);
			marshalReturnValue(Message.class, message);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << JMS_GET_MESSAGE");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * The name of the most specific JMS message interface that a message class implements.
	 */
	static String getSpecificMessageType(Class<?> messageClass) {
		for (Class<?> type : MESSAGE_TYPES) {
			if (type.isAssignableFrom(messageClass)) {
				return type.getName();
			}
		}
		return Message.class.getName();
	}
}
