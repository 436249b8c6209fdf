/*
 * Stand-in for the connection settings of the database vendor's JDBC driver, which can't be had:
 * a small working replacement with only the members that this project calls.
 */
package com.selberix.jdbc;

import java.nio.charset.Charset;

/**
 * What a writer needs to know of the connection: the charset in which strings travel.
 */
public class ConnectionInfo {
	final int protocolVersion;
	final Charset charset;
	final boolean isUnicodeServer;

	public ConnectionInfo(int protocolVersion, String serverLocale, boolean isUnicodeServer) {
		this.protocolVersion = protocolVersion;
		this.charset = Charset.forName(serverLocale);
		this.isUnicodeServer = isUnicodeServer;
	}
}
