/*
 * Stand-in for the output stream of the database vendor's JDBC driver, which can't be had: a
 * small working replacement, own design, with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the message that its wire holds.
 */
public class OutStream {
	public CacheBufferWrite wire = new CacheBufferWrite(null);

	private final OutputStream out;

	public OutStream(OutputStream out, LogFileStream log) {
		this.out = out;
	}

	/**
	 * Writes the message with the given protocol version; the wire keeps its header, with no
	 * items, so a reply sent again without a new header goes out as that header alone.
	 */
	public void send(int version) throws IOException {
		out.write(wire.takeMessage(version));
		out.flush();
	}
}
