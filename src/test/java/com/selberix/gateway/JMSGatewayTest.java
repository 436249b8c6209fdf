/*
 * Drives ActiveMQ's in-JVM broker only through gateway requests. A factory proxy is built first;
 * each call returns an object handle that later calls pass back as their target. Those calls
 * create a connection, session, queue, producer and consumer, then send two text messages and one
 * bytes message. The gateway's JMS get-message request reads them back as the message's interface
 * name followed by a handle. A direct call then checks which JMS interface JMSGateway picks for a
 * concrete ActiveMQ message class.
 */
package com.selberix.gateway;

import static com.selberix.gateway.GatewayTest.result;
import static com.selberix.gateway.JavaGateway.*;
import static org.junit.Assert.*;

import com.selberix.server.DatabaseServer;

import org.junit.Test;

/** JMS through the gateway's own messages, with ActiveMQ's in-JVM broker on its classpath. */
public class JMSGatewayTest {

	@Test
	public void receivesMessagesInOrderTypedByInterface() throws Exception {
		try (GatewayProcess gateway = new GatewayProcess(); DatabaseServer server = gateway.connected()) {
			assertEquals(GET_JAVA_PROXY, server.call(MESSAGE_GET_JAVA_PROXY, 0, 0, "factory",
					"org.apache.activemq.ActiveMQConnectionFactory", 1, "%String", "vm://gateway?broker.persistent=false&broker.useJmx=false"));
			Object connection = result(server, 0, "factory", "createConnection", 0);
			// A JMS connection delivers no messages to consumers until started.
			result(server, 0, connection, "start", -1);
			// Non-transacted, with acknowledge mode 1, Session.AUTO_ACKNOWLEDGE.
			Object session = result(server, 0, connection, "createSession", 2, "%Boolean", false, "%Integer", 1);
			Object queue = result(server, 0, session, "createQueue", -1, "requests");
			Object producer = result(server, 0, session, "createProducer", -1, queue);
			// Typing the argument as Destination selects createConsumer(Destination).
			Object consumer = result(server, 0, session, "createConsumer", 1, "javax.jms.Destination", queue);
			for (String text : new String[] { "first", "second" }) {
				Object message = result(server, 0, session, "createTextMessage", 1, "%String", text);
				// Typed as Message so send(Message) is chosen.
				result(server, 0, producer, "send", 1, "javax.jms.Message", message);
			}

			for (String text : new String[] { "first", "second" }) {
				// The last value is the wait passed on for a message to arrive.
				server.call(MESSAGE_JMS_GET_MESSAGE, 0, consumer, 5000);
				assertEquals("javax.jms.TextMessage", server.wire().getString());
				String message = server.wire().getString();
				// The handle string ends in the interface name, and getText is then called on it
				// as a target.
				assertTrue(message, message.endsWith("@javax.jms.TextMessage"));
				assertEquals(text, result(server, 0, message, "getText", -1));
			}

			// With the queue empty, the short wait ends in a reply whose two items are both null.
			assertEquals(JMS_GET_MESSAGE, server.call(MESSAGE_JMS_GET_MESSAGE, 0, consumer, 200));
			assertNull(server.wire().get());
			assertNull(server.wire().get());

			result(server, 0, producer, "send", 1, "javax.jms.Message", result(server, 0, session, "createBytesMessage", -1));
			server.call(MESSAGE_JMS_GET_MESSAGE, 0, consumer, 5000);
			// A bytes message is reported by its own interface, not as plain Message.
			assertEquals("javax.jms.BytesMessage", server.wire().getString());
		}
	}

	@Test
	public void mostSpecificMessageInterface() throws Exception {
		assertEquals("javax.jms.TextMessage", JMSGateway.getSpecificMessageType(org.apache.activemq.command.ActiveMQTextMessage.class));
		assertEquals("javax.jms.MapMessage", JMSGateway.getSpecificMessageType(org.apache.activemq.command.ActiveMQMapMessage.class));
		// A message class with no narrower message interface falls back to javax.jms.Message.
		assertEquals("javax.jms.Message", JMSGateway.getSpecificMessageType(org.apache.activemq.command.ActiveMQMessage.class));
	}
}
