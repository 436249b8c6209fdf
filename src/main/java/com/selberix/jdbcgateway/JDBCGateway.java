package com.selberix.jdbcgateway;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one gateway connection's JDBC connections and prepared statements under int handles and
 * runs the server's SQL on them. Drivers are found by DriverManager: a driver on the start
 * classpath registers itself, one added later (ADD_TO_CURRENT_CLASSPATH) is loaded first with
 * LOAD_JAVA_CLASS_SYNCH.
 */
public class JDBCGateway {
	private int lastHandle = 0;
	private Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
	private Map<Integer, Prepared> statements = new HashMap<Integer, Prepared>();

	/**
	 * A prepared statement with the stream parameters added since its last execute, and its
	 * result set, whose cursor stands one row ahead of what was fetched.
	 */
	private static class Prepared {
		int connection;
		PreparedStatement statement;
		Map<Integer, StreamContainer> streams = new HashMap<Integer, StreamContainer>();
		ResultSet results;
		boolean onRow;
	}

	int connect(String url, String user, String password) throws SQLException {
		connections.put(++lastHandle, DriverManager.getConnection(url, user, password));
		return lastHandle;
	}

	/**
	 * Closes a connection, which closes its statements too.
	 */
	void disconnect(int connection) throws SQLException {
		statements.values().removeIf(prepared -> prepared.connection == connection);
		connections.remove(connection).close();
	}

	int prepare(int connection, String sql) throws SQLException {
		Prepared prepared = new Prepared();
		prepared.connection = connection;
		prepared.statement = connections.get(connection).prepareStatement(sql);
		statements.put(++lastHandle, prepared);
		return lastHandle;
	}

	/**
	 * Sets a parameter to a value of the given java.sql.Types type, or to SQL NULL.
	 */
	void setParameter(int statement, int index, int type, Object value) throws SQLException {
		if (value == null)
			statements.get(statement).statement.setNull(index, type);
		else
			statements.get(statement).statement.setObject(index, value, type);
	}

	void addBytes(int statement, int index, byte[] data) throws SQLException {
		if (stream(statement, index).addBytes(data) != 0)
			throw new SQLException("Unable to add bytes to stream parameter " + index);
	}

	void addString(int statement, int index, String data) {
		stream(statement, index).addString(data);
	}

	private StreamContainer stream(int statement, int index) {
		return statements.get(statement).streams.computeIfAbsent(index, i -> new StreamContainer());
	}

	/**
	 * Binds the stream parameters (text if any text was added, bytes otherwise) and executes.
	 * 
	 * @return whether there is a result set
	 */
	boolean execute(int statement) throws SQLException {
		Prepared prepared = statements.get(statement);
		for (Map.Entry<Integer, StreamContainer> entry : prepared.streams.entrySet()) {
			StreamContainer stream = entry.getValue();
			if (stream.getStrLength() > 0)
				prepared.statement.setCharacterStream(entry.getKey(), stream.getReader(), stream.getStrLength());
			else
				prepared.statement.setBinaryStream(entry.getKey(), stream.getInputStream(), stream.getBinaryLength());
		}
		prepared.streams.clear();

		boolean hasResults = prepared.statement.execute();
		prepared.results = prepared.statement.getResultSet();
		prepared.onRow = hasResults && prepared.results.next();
		return hasResults;
	}

	int getUpdateCount(int statement) throws SQLException {
		return statements.get(statement).statement.getUpdateCount();
	}

	ResultSetMetaData getMetaData(int statement) throws SQLException {
		return statements.get(statement).results.getMetaData();
	}

	/**
	 * Fetches up to max rows of the last result set: binary columns as byte arrays, the others
	 * as strings, SQL NULL as null.
	 */
	List<Object[]> fetch(int statement, int max) throws SQLException {
		Prepared prepared = statements.get(statement);
		ResultSetMetaData meta = prepared.results.getMetaData();
		List<Object[]> rows = new ArrayList<Object[]>();

		while (rows.size() < max && prepared.onRow) {
			Object[] row = new Object[meta.getColumnCount()];
			for (int i = 1; i <= row.length; i++) {
				switch (meta.getColumnType(i)) {
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					row[i - 1] = prepared.results.getBytes(i);
					break;
				default:
					row[i - 1] = prepared.results.getString(i);
				}
			}
			rows.add(row);
			prepared.onRow = prepared.results.next();
		}
		return rows;
	}

	boolean hasMoreRows(int statement) {
		return statements.get(statement).onRow;
	}

	void closeStatement(int statement) throws SQLException {
		statements.remove(statement).statement.close();
	}

	void setAutoCommit(int connection, boolean autoCommit) throws SQLException {
		connections.get(connection).setAutoCommit(autoCommit);
	}

	void commit(int connection) throws SQLException {
		connections.get(connection).commit();
	}

	void rollback(int connection) throws SQLException {
		connections.get(connection).rollback();
	}

	/**
	 * Closes every connection left open, when the gateway connection ends. A failed close does
	 * not keep the others open.
	 */
	public void closeAll() {
		for (Connection connection : connections.values()) {
			try {
				connection.close();
			} catch (SQLException e) {
				;
			}
		}
		connections.clear();
		statements.clear();
	}
}
