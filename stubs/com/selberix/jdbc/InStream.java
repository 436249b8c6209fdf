/*
 * Stand-in for the input stream of the database vendor's JDBC driver, which can't be had: a
 * small working replacement, own design, with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Reads one message at a time into its wire.
 */
public class InStream {
	static final String CLOSED = "Server closed communication device";

	public CacheBufferRO wire = new CacheBufferRO();

	private final DataInputStream in;

	public InStream(InputStream in, LogFileStream log) {
		this.in = new DataInputStream(in);
	}

	/**
	 * Reads the next message and returns its number: the second type byte less '0'.
	 */
	public int readMessage() throws Exception {
		try {
			byte[] message = new byte[in.readInt()];
			in.readFully(message);
			DataInputStream header = new DataInputStream(new ByteArrayInputStream(message));
			header.readInt(); // protocol version
			int id = header.readInt();
			header.readByte();
			int number = header.readByte() - '0';
			wire.setMessage(id, Arrays.copyOfRange(message, 10, message.length));
			return number;
		} catch (EOFException e) {
			throw new Exception(CLOSED);
		}
	}

	/** Strings read from now on are in the server's charset. */
	public void setLocale(String serverLocale, boolean isUnicodeServer) {
		wire.charset = Charset.forName(serverLocale);
	}

	/**
	 * Proves that the peer knows the secret: sends it a random challenge and checks that it
	 * answers with the hash of the secret's hash and the challenge. false on a mismatch.
	 */
	public boolean checkSHeader(byte[] hash, Socket socket) throws Exception {
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		OutputStream out = socket.getOutputStream();
		out.write(challenge);
		out.flush();
		byte[] answer = new byte[32];
		try {
			in.readFully(answer);
		} catch (EOFException e) {
			throw new Exception(CLOSED);
		}
		return MessageDigest.isEqual(answer, answerChallenge(hash, challenge));
	}

	/** The answer to a challenge for a secret's hash, as the peer computes it. */
	public static byte[] answerChallenge(byte[] hash, byte[] challenge) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(hash);
		return digest.digest(challenge);
	}
}
