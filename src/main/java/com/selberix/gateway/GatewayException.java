package com.selberix.gateway;

/**
 * An error of the gateway itself, as opposed to one thrown by the Java code that it calls.
 */
public class GatewayException extends Exception {
	private static final long serialVersionUID = 1L;

	public GatewayException(String message) {
		super(message);
	}
}
