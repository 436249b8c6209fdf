package com.selberix.jdbcgateway;

import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;

/** Compile-only skeleton; issue 5 writes the JDBC gateway. */
public class JDBCGatewayHelper {
	public static void processMessage(JDBCGateway gateway, CacheBufferRO in, OutStream out, LogFileStream log) throws Exception {
	}
}
