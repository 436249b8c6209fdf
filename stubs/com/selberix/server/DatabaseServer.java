/*
 * Stand-in for the database server, which can't be had: the peer that connects to the gateway
 * and drives it, so that tests and tries run the real gateway as the server would.
 */
package com.selberix.server;

import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects to a gateway, sends requests built from plain values, and while it waits for a reply
 * serves the gateway's own requests: orefs for new Java objects, class timestamps and class texts,
 * and XSLT callbacks, entities, warnings and errors.
 */
public class DatabaseServer implements Closeable {
	private static final int JAVA_OBJECT_CREATED = 9;
	private static final int LOAD_COS_CLASS = 28;
	private static final int PING = 33;
	private static final int GET_TIMESTAMP = 36;
	private static final int XSLT = 40;
	private static final int INVOKE_CALLBACK = 4;
	private static final int RESOLVE_ENTITY = 5;
	private static final int WARNING = 6;
	private static final int ERROR = 7;
	private static final int FATAL_ERROR = 8;
	private static final Pattern TIMESTAMP = Pattern.compile("TIMESTAMP = \"([^\"]*)\"");

	/** Class texts that the gateway loaded, by the server's class name. */
	public final Map<String, String> classTexts = new HashMap<String, String>();
	/** XSLT warnings, and errors and fatal errors, as the gateway sent them: "handler: message". */
	public final List<String> warnings = new ArrayList<String>();
	public final List<String> errors = new ArrayList<String>();
	/** Answers an XSLT callback: its handle, then its arguments. */
	public Function<List<String>, String> callbackHandler;
	/** Answers an XSLT entity request: the entity resolver's handle and the URI. */
	public Function<List<String>, byte[]> entityHandler;
	/** The header id of the message that ended the last request. */
	public int id;

	private final Socket socket;
	private final InStream in;
	private final OutStream out;
	private int nextOref = 1;

	/**
	 * Connects; a secret, when given, answers the gateway's passphrase challenge.
	 */
	public DatabaseServer(String host, int port, String secret) throws Exception {
		socket = new Socket(host, port);
		in = new InStream(socket.getInputStream(), null);
		out = new OutStream(socket.getOutputStream(), null);
		if (secret != null) {
			byte[] challenge = new byte[16];
			InputStream challengeIn = socket.getInputStream();
			for (int read = 0; read < challenge.length;) {
				read += challengeIn.read(challenge, read, challenge.length - read);
			}
			socket.getOutputStream().write(InStream.answerChallenge(secretHash(secret), challenge));
		}
	}

	/** The hash of a secret as the gateway makes it: at most 16 hex digits, as 8 bytes. */
	private static byte[] secretHash(String secret) throws Exception {
		String hex = secret.substring(0, Math.min(16, secret.length()));
		byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
		return MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(Arrays.copyOfRange(bytes, 1, bytes.length), 8));
	}

	/** Sends one message of plain values (see CacheBufferWrite.setValue). */
	public void send(byte[] type, int id, Object... values) throws Exception {
		out.wire.writeHeader(id, type);
		for (Object value : values) {
			out.wire.setValue(value);
		}
		out.send(0);
	}

	/** Sends a request and waits for its reply. */
	public int call(byte[] type, int id, Object... values) throws Exception {
		send(type, id, values);
		return reply();
	}

	/** The reply that ended the last request, to read its items. */
	public CacheBufferRO wire() {
		return in.wire;
	}

	/**
	 * Serves the gateway's own requests until a reply ends the request, and returns that reply's
	 * message number.
	 */
	public int reply() throws Exception {
		while (true) {
			int number = in.readMessage();
			CacheBufferRO wire = in.wire;
			if (number == JAVA_OBJECT_CREATED) {
				int count = wire.getInt();
				String className = wire.getString();
				out.wire.writeHeader(new byte[] { 'Y', '9' });
				for (int i = 0; i < count; i++) {
					out.wire.set(nextOref++ + "@" + className);
				}
				out.send(0);
			} else if (number == GET_TIMESTAMP) {
				String text = classTexts.get(wire.getString());
				Matcher matcher = TIMESTAMP.matcher(text == null ? "" : text);
				out.wire.writeHeader(new byte[] { 'Y', 'T' });
				out.wire.set(matcher.find() ? matcher.group(1) : "");
				out.send(0);
			} else if (number == LOAD_COS_CLASS) {
				wire.getString();
				String cosName = wire.getString();
				StringBuilder text = new StringBuilder();
				for (int chunks = wire.getInt(); chunks > 0; chunks--) {
					text.append(wire.getString());
				}
				classTexts.put(cosName, text.toString());
			} else if (number == XSLT && wire.getID() >= INVOKE_CALLBACK && wire.getID() <= FATAL_ERROR) {
				if (serveXslt(wire)) {
					return XSLT;
				}
			} else {
				id = wire.getID();
				return number;
			}
		}
	}

	/** Serves one XSLT message from the gateway; true when a fatal error ended the request. */
	private boolean serveXslt(CacheBufferRO wire) throws Exception {
		int kind = wire.getID();
		List<String> strings = new ArrayList<String>();
		strings.add(wire.getString());
		if (kind == INVOKE_CALLBACK) {
			for (int count = wire.getInt(); count > 0; count--) {
				strings.add(wire.getString());
			}
			out.wire.writeHeader(INVOKE_CALLBACK, new byte[] { 'Y', 'X' });
			out.wire.set(callbackHandler.apply(strings));
			out.send(0);
			return false;
		}
		strings.add(wire.getString());
		if (kind == RESOLVE_ENTITY) {
			out.wire.writeHeader(RESOLVE_ENTITY, new byte[] { 'Y', 'X' });
			out.wire.set(entityHandler.apply(strings));
			out.send(0);
			return false;
		}
		(kind == WARNING ? warnings : errors).add(strings.get(0) + ": " + strings.get(1));
		if (kind == ERROR || kind == WARNING) {
			return false;
		}
		// a failed transform may report its fatal error twice: drop all before the ping's reply
		send(new byte[] { 'Y', 'Q' }, 0);
		while (in.readMessage() != PING) {
		}
		id = FATAL_ERROR;
		return true;
	}

	public void close() throws IOException {
		socket.close();
	}
}
