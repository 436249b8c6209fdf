/*
 * Stand-in for the list reader of the database vendor's JDBC driver, which can't be had: a small
 * working replacement, own design, with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Reads typed, self-delimiting items from a byte range. Each item is a tag byte followed by its
 * value; see CacheBufferWrite for the tags. The getters convert between numbers, strings and
 * booleans as a caller asks.
 */
public class CacheListReader {
	/** What get() returns for an undefined item, as opposed to null for a null item. */
	public static final Object UNDEFINED = new Object();

	ByteBuffer buffer = ByteBuffer.allocate(0);
	Charset charset = StandardCharsets.UTF_8;

	CacheListReader() {
	}

	CacheListReader(byte[] data, Charset charset) {
		this.buffer = ByteBuffer.wrap(data);
		this.charset = charset;
	}

	public boolean isEnd() {
		return !buffer.hasRemaining();
	}

	/** Reads the next item as a Java value: null, UNDEFINED, String, Integer, Long, Double, Boolean, byte[], a date, time or timestamp, or a CacheListReader. */
	public Object get() throws Exception {
		if (isEnd()) {
			throw new Exception("Read past the end of the message");
		}
		byte tag = buffer.get();
		switch (tag) {
		case CacheBufferWrite.NULL:
			return null;
		case CacheBufferWrite.UNDEFINED:
			return UNDEFINED;
		case CacheBufferWrite.INT:
			return buffer.getInt();
		case CacheBufferWrite.LONG:
			return buffer.getLong();
		case CacheBufferWrite.DOUBLE:
			return buffer.getDouble();
		case CacheBufferWrite.BOOLEAN:
			return buffer.get() != 0;
		case CacheBufferWrite.STRING:
			return new String(readCounted(), charset);
		case CacheBufferWrite.BYTES:
			return readCounted();
		case CacheBufferWrite.DATE:
			return Date.valueOf(new String(readCounted(), StandardCharsets.US_ASCII));
		case CacheBufferWrite.TIME:
			return Time.valueOf(new String(readCounted(), StandardCharsets.US_ASCII));
		case CacheBufferWrite.TIMESTAMP:
			return Timestamp.valueOf(new String(readCounted(), StandardCharsets.US_ASCII));
		case CacheBufferWrite.LIST:
			return new CacheListReader(readCounted(), charset);
		default:
			throw new Exception("Unknown item type: " + (char) tag);
		}
	}

	byte[] readCounted() {
		byte[] data = new byte[buffer.getInt()];
		buffer.get(data);
		return data;
	}

	public String getString() throws Exception {
		Object value = get();
		if (value == null || value == UNDEFINED) {
			return null;
		}
		if (value instanceof byte[]) {
			return new String((byte[]) value, charset);
		}
		return value.toString();
	}

	public int getInt() throws Exception {
		return number(get()).intValue();
	}

	public long getLong() throws Exception {
		return number(get()).longValue();
	}

	public short getShort() throws Exception {
		return number(get()).shortValue();
	}

	public double getDouble() throws Exception {
		return number(get()).doubleValue();
	}

	public float getFloat() throws Exception {
		return number(get()).floatValue();
	}

	public boolean getBoolean() throws Exception {
		return number(get()).intValue() != 0;
	}

	public byte[] getByteArray() throws Exception {
		Object value = get();
		if (value instanceof String) {
			return ((String) value).getBytes(charset);
		}
		return value instanceof byte[] ? (byte[]) value : null;
	}

	public Date getDate() throws Exception {
		Object value = get();
		return value instanceof String ? Date.valueOf((String) value) : (Date) nullIfUndefined(value);
	}

	public Time getTime() throws Exception {
		Object value = get();
		return value instanceof String ? Time.valueOf((String) value) : (Time) nullIfUndefined(value);
	}

	public Timestamp getTimestamp() throws Exception {
		Object value = get();
		return value instanceof String ? Timestamp.valueOf((String) value) : (Timestamp) nullIfUndefined(value);
	}

	static Object nullIfUndefined(Object value) {
		return value == UNDEFINED ? null : value;
	}

	/** A null, undefined or empty item counts as 0; a boolean as 1 or 0; a string is parsed. */
	static Number number(Object value) throws Exception {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof String && !((String) value).trim().isEmpty()) {
			String text = ((String) value).trim();
			if (text.equalsIgnoreCase("true")) {
				return 1;
			}
			if (text.equalsIgnoreCase("false")) {
				return 0;
			}
			return text.matches("[-+]?\\d+") ? (Number) Long.valueOf(text) : (Number) Double.valueOf(text);
		}
		if (value == null || value == UNDEFINED || value instanceof String) {
			return 0;
		}
		throw new Exception("Item is not a number: " + value);
	}
}
