/*
 * Collects binary data in a byte buffer and text in a separate string buffer, then hands either
 * back as a new stream or reader over a copy of what was collected.
 */
package com.selberix.jdbcgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

public class StreamContainer {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	StringBuffer text = new StringBuffer();
	
	public int addBytes (byte[] data) {
		try{
			bytes.write(data);
			return 0;
		} catch (Exception e) {
			// Any write failure is reported as -1 instead of an exception; success returns 0.
			return -1;
		}
	}
	
	public int addString (String data) {
		text.append(data);
		return 0;
	}
	
	public int getBinaryLength(){
		return bytes.size();
	}
	
	public int getStrLength(){
		return text.length();
	}
	
	public InputStream getInputStream(){
		return new ByteArrayInputStream(bytes.toByteArray());
	}
	
	public StringReader getReader() {
		return(new StringReader(text.toString()));
	}
}
