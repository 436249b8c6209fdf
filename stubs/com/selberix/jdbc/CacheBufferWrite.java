/*
 * Stand-in for the write buffer of the database vendor's JDBC driver, which can't be had: a small
 * working replacement, own design, with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

/**
 * Builds one message: a header (an int id and two type bytes), then items. An item is a tag byte
 * and its value; counted values (strings, byte arrays, dates, lists) carry an int length first.
 * append() writes raw bytes with no tag.
 */
public class CacheBufferWrite {
	static final byte NULL = 'N';
	static final byte UNDEFINED = 'U';
	static final byte INT = 'I';
	static final byte LONG = 'J';
	static final byte DOUBLE = 'D';
	static final byte BOOLEAN = 'B';
	static final byte STRING = 'S';
	static final byte BYTES = 'A';
	static final byte DATE = 'd';
	static final byte TIME = 't';
	static final byte TIMESTAMP = 'T';
	static final byte LIST = 'L';

	private ConnectionInfo connectionInfo;
	private int id;
	private byte[] type = new byte[2];
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream items = new DataOutputStream(bytes);

	public CacheBufferWrite(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	private Charset charset() {
		return connectionInfo == null ? StandardCharsets.UTF_8 : connectionInfo.charset;
	}

	/** Starts a new message with id 0. */
	public void writeHeader(byte[] type) {
		writeHeader(0, type);
	}

	/** Starts a new message. */
	public void writeHeader(int id, byte[] type) {
		this.id = id;
		this.type = type.clone();
		bytes.reset();
	}

	public void set(int value) throws IOException {
		items.writeByte(INT);
		items.writeInt(value);
	}

	public void set(Integer value) throws IOException {
		if (value == null) setNull(); else set(value.intValue());
	}

	public void set(Short value) throws IOException {
		if (value == null) setNull(); else set(value.intValue());
	}

	public void set(Long value) throws IOException {
		if (value == null) {
			setNull();
			return;
		}
		items.writeByte(LONG);
		items.writeLong(value);
	}

	public void set(Double value) throws IOException {
		if (value == null) {
			setNull();
			return;
		}
		items.writeByte(DOUBLE);
		items.writeDouble(value);
	}

	public void set(Float value) throws IOException {
		if (value == null) setNull(); else set(Double.valueOf(value.toString()));
	}

	public void set(Boolean value) throws IOException {
		if (value == null) {
			setNull();
			return;
		}
		items.writeByte(BOOLEAN);
		items.writeByte(value ? 1 : 0);
	}

	public void set(String value) throws IOException {
		if (value == null) setNull(); else setCounted(STRING, value.getBytes(charset()));
	}

	public void set(byte[] value) throws IOException {
		if (value == null) setNull(); else setCounted(BYTES, value);
	}

	public void set(Date value) throws IOException {
		if (value == null) setNull(); else setCounted(DATE, value.toString().getBytes(StandardCharsets.US_ASCII));
	}

	public void set(Time value) throws IOException {
		if (value == null) setNull(); else setCounted(TIME, value.toString().getBytes(StandardCharsets.US_ASCII));
	}

	public void set(Timestamp value) throws IOException {
		if (value == null) setNull(); else setCounted(TIMESTAMP, value.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Writes a plain value by its type; a List becomes one item holding a list of items, and a
	 * ByteBuffer is appended as raw bytes.
	 */
	public void setValue(Object value) throws IOException {
		if (value == null) setNull();
		else if (value instanceof Integer) set((Integer) value);
		else if (value instanceof Short) set((Short) value);
		else if (value instanceof Long) set((Long) value);
		else if (value instanceof Double) set((Double) value);
		else if (value instanceof Float) set((Float) value);
		else if (value instanceof Boolean) set((Boolean) value);
		else if (value instanceof byte[]) set((byte[]) value);
		else if (value instanceof Timestamp) set((Timestamp) value);
		else if (value instanceof Date) set((Date) value);
		else if (value instanceof Time) set((Time) value);
		else if (value instanceof ByteBuffer) append(toArray((ByteBuffer) value));
		else if (value instanceof List) {
			CacheBufferWrite list = new CacheBufferWrite(connectionInfo);
			for (Object element : (List<?>) value) {
				list.setValue(element);
			}
			setCounted(LIST, list.bytes.toByteArray());
		} else set(value.toString());
	}

	private static byte[] toArray(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.duplicate().get(data);
		return data;
	}

	public void setNull() throws IOException {
		items.writeByte(NULL);
	}

	public void setUndefined() throws IOException {
		items.writeByte(UNDEFINED);
	}

	/** Writes raw bytes with no framing. */
	public void append(byte[] data) throws IOException {
		items.write(data);
	}

	private void setCounted(byte tag, byte[] data) throws IOException {
		items.writeByte(tag);
		items.writeInt(data.length);
		items.write(data);
	}

	/**
	 * The whole message as it goes on the wire: the length of what follows, the version, the id,
	 * the two type bytes and the items. The items are cleared; the header stays.
	 */
	byte[] takeMessage(int version) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(message);
		out.writeInt(10 + bytes.size());
		out.writeInt(version);
		out.writeInt(id);
		out.write(type);
		bytes.writeTo(out);
		bytes.reset();
		return message.toByteArray();
	}
}
