package com.selberix.gateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Stands in for System.out or System.err while the server's calls run, so that what they print
 * can be sent back with the reply.
 */
public class JGPrintStream extends PrintStream {
	private final ByteArrayOutputStream captured;

	public JGPrintStream() {
		this(new ByteArrayOutputStream());
	}

	private JGPrintStream(ByteArrayOutputStream captured) {
		super(captured, true);
		this.captured = captured;
	}

	public synchronized boolean wasWrittenTo() {
		flush();
		return captured.size() > 0;
	}

	/**
	 * Returns what was written since the last call, and starts anew.
	 */
	public synchronized byte[] getWire() {
		flush();
		byte[] bytes = captured.toByteArray();
		captured.reset();
		return bytes;
	}
}
