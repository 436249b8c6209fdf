package com.selberix.jdbcgateway;

/** Compile-only skeleton; issue 5 writes the JDBC gateway. */
public class JDBCGateway {
	public void closeAll() {
	}
}
