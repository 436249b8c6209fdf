package com.selberix.jdbcgateway;

import com.selberix.gateway.GatewayException;
import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;

/**
 * Serves JDBC_GATEWAY_MESSAGE requests. The header id is the request kind; its arguments follow
 * in this order, and the reply has a header of the same kind with these items. Connections and
 * statements are int handles. A failure is thrown, so it goes back as EXCEPTION_RAISED.
 * 
 * <pre>
 * id kind             arguments                              reply items
 *  1 CONNECT          url, user, password                    connection
 *  2 DISCONNECT       connection                             -
 *  3 PREPARE          connection, sql                        statement
 *  4 SET_PARAMETER    statement, index, java.sql.Types code, -
 *                     value (a null item for SQL NULL)
 *  5 ADD_BINARY_CHUNK statement, index, bytes                -
 *  6 ADD_TEXT_CHUNK   statement, index, text                 -
 *  7 EXECUTE          statement                              has result set, update count,
 *                                                            column count, then name and
 *                                                            java.sql.Types code of each column
 *  8 FETCH            statement, max rows                    row count, more rows remain, then
 *                                                            the values row by row: bytes for
 *                                                            binary columns, else strings,
 *                                                            a null item for SQL NULL
 *  9 CLOSE_STATEMENT  statement                              -
 * 10 SET_AUTOCOMMIT   connection, on                         -
 * 11 COMMIT           connection                             -
 * 12 ROLLBACK         connection                             -
 * </pre>
 * 
 * A parameter value is read as the Types code asks (an integer, long, double, boolean, bytes, a
 * date, time or timestamp, else a string). The chunks of a stream parameter are bound at the
 * next EXECUTE, as a character stream if text was added, else as a binary stream.
 */
public class JDBCGatewayHelper {
	static final int CONNECT = 1;
	static final int DISCONNECT = 2;
	static final int PREPARE = 3;
	static final int SET_PARAMETER = 4;
	static final int ADD_BINARY_CHUNK = 5;
	static final int ADD_TEXT_CHUNK = 6;
	static final int EXECUTE = 7;
	static final int FETCH = 8;
	static final int CLOSE_STATEMENT = 9;
	static final int SET_AUTOCOMMIT = 10;
	static final int COMMIT = 11;
	static final int ROLLBACK = 12;

	public static void processMessage(JDBCGateway gateway, CacheBufferRO in, OutStream out, LogFileStream log) throws Exception {
		int kind = in.getID();
		if (log != null) {
			log.logApi(" >> JDBC_GATEWAY_MESSAGE: " + kind);
		}

		int statement;
		out.wire.writeHeader(kind, JavaGateway.MESSAGE_JDBC_GATEWAY);
		// arguments are evaluated left to right, so they are read in the order they came
		switch (kind) {
		case CONNECT:
			out.wire.set(gateway.connect(in.getString(), in.getString(), in.getString()));
			break;
		case DISCONNECT:
			gateway.disconnect(in.getInt());
			break;
		case PREPARE:
			out.wire.set(gateway.prepare(in.getInt(), in.getString()));
			break;
		case SET_PARAMETER:
			statement = in.getInt();
			int index = in.getInt();
			int type = in.getInt();
			gateway.setParameter(statement, index, type, readValue(in, type));
			break;
		case ADD_BINARY_CHUNK:
			gateway.addBytes(in.getInt(), in.getInt(), in.getByteArray());
			break;
		case ADD_TEXT_CHUNK:
			gateway.addString(in.getInt(), in.getInt(), in.getString());
			break;
		case EXECUTE:
			statement = in.getInt();
			boolean hasResults = gateway.execute(statement);
			out.wire.set(hasResults);
			out.wire.set(gateway.getUpdateCount(statement));
			if (hasResults) {
				ResultSetMetaData meta = gateway.getMetaData(statement);
				out.wire.set(meta.getColumnCount());
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					out.wire.set(meta.getColumnLabel(i));
					out.wire.set(meta.getColumnType(i));
				}
			} else {
				out.wire.set(0);
			}
			break;
		case FETCH:
			statement = in.getInt();
			List<Object[]> rows = gateway.fetch(statement, in.getInt());
			out.wire.set(rows.size());
			out.wire.set(gateway.hasMoreRows(statement));
			for (Object[] row : rows) {
				for (Object value : row) {
					if (value instanceof byte[])
						out.wire.set((byte[]) value);
					else
						out.wire.set((String) value);
				}
			}
			break;
		case CLOSE_STATEMENT:
			gateway.closeStatement(in.getInt());
			break;
		case SET_AUTOCOMMIT:
			gateway.setAutoCommit(in.getInt(), in.getBoolean());
			break;
		case COMMIT:
			gateway.commit(in.getInt());
			break;
		case ROLLBACK:
			gateway.rollback(in.getInt());
			break;
		default:
			throw new GatewayException("Unknown JDBC gateway request: " + kind);
		}
		out.send(JavaGateway.PROTOCOL_VERSION);

		if (log != null) {
			log.logApi(" << JDBC_GATEWAY_MESSAGE");
		}
	}

	/**
	 * Reads a parameter value as its java.sql.Types code asks; a null item is null.
	 */
	private static Object readValue(CacheBufferRO in, int type) throws Exception {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return in.GetParameter("Int");
		case Types.BIGINT:
			return in.GetParameter("Long");
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return in.GetParameter("Double");
		case Types.BIT:
		case Types.BOOLEAN:
			return in.GetParameter("Boolean");
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return in.getByteArray();
		case Types.DATE:
			return in.getDate();
		case Types.TIME:
			return in.getTime();
		case Types.TIMESTAMP:
			return in.getTimestamp();
		default:
			return in.getString();
		}
	}
}
