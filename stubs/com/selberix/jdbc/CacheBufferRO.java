/*
 * Stand-in for the read buffer of the database vendor's JDBC driver, which can't be had: a small
 * working replacement, own design, with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.nio.ByteBuffer;

/**
 * The last message that an InStream read: its header id and type, then its items and raw bytes.
 */
public class CacheBufferRO extends CacheListReader {
	private int id;

	void setMessage(int id, byte[] payload) {
		this.id = id;
		this.buffer = ByteBuffer.wrap(payload);
	}

	/** The id carried in the message header beside the two type bytes. */
	public int getID() {
		return id;
	}

	/** Reads n bytes as they stand, with no item framing. */
	public byte[] getRawBytes(int n) {
		byte[] data = new byte[n];
		buffer.get(data);
		return data;
	}

	/** Reads the next item as the boxed type named: Int, Long, Short, Double, Float or Boolean; null stays null. */
	public Object GetParameter(String type) throws Exception {
		Object value = nullIfUndefined(get());
		if (value == null) {
			return null;
		}
		Number number = number(value);
		switch (type) {
		case "Int":
			return number.intValue();
		case "Long":
			return number.longValue();
		case "Short":
			return number.shortValue();
		case "Double":
			return number.doubleValue();
		case "Float":
			return number.floatValue();
		case "Boolean":
			return number.intValue() != 0;
		default:
			throw new Exception("Unknown parameter type: " + type);
		}
	}

	/** Reads one item that holds a list of items. */
	public CacheListReader getInnerList() throws Exception {
		Object value = nullIfUndefined(get());
		if (value != null && !(value instanceof CacheListReader)) {
			throw new Exception("Item is not a list");
		}
		return (CacheListReader) value;
	}

	/** Reads the name of the server's charset. */
	public String readServerEncoding() throws Exception {
		return getString();
	}
}
