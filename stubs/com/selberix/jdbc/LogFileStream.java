/*
 * Stand-in for the log file of the database vendor's JDBC driver, which can't be had: a small
 * working replacement with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;

/**
 * Appends timestamped lines to a log file. Threads share one instance.
 */
public class LogFileStream {
	public boolean bSkipLogging = false;

	private final PrintWriter writer;

	public LogFileStream(String path) throws IOException {
		writer = new PrintWriter(new FileWriter(path, true), true);
	}

	public synchronized void logApi(String line) {
		writer.println(new Timestamp(System.currentTimeMillis()) + " [" + Thread.currentThread().getName() + "]" + line);
	}
}
