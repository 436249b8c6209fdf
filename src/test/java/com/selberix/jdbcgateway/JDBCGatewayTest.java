/*
 * Starts one gateway whose classpath leaves out H2, then adds a copy of H2's jar at run time. The
 * JDBC gateway requests then run through it: connect, prepare, bind, execute, fetch, commit,
 * rollback and disconnect. Helpers send each request and fail the test with the gateway's text on
 * any other reply kind. They return the reply wire for reading item by item. Each test uses its
 * own H2 file database in a shared temp folder; the last test reopens files from this JVM to see
 * what the gateway left.
 */
package com.selberix.jdbcgateway;

import static com.selberix.jdbcgateway.JDBCGatewayHelper.*;
import static org.junit.Assert.*;

import com.selberix.gateway.GatewayProcess;
import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.CacheBufferRO;
import com.selberix.server.DatabaseServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCGatewayTest {
	/**
	 * Two-byte message types sent directly by the tests below.
	 */
	static final byte[] ADD_TO_CURRENT_CLASSPATH = { 'Y', 'P' }, LOAD_JAVA_CLASS_SYNCH = { 'Y', 'W' }, GATEWAY_DISCONNECT = { 'Y', '4' };
	/**
	 * 29 is the reply id of a JDBC gateway answer, 5 that of a raised exception.
	 */
	static final int JDBC_GATEWAY_MESSAGE = 29, EXCEPTION_RAISED = 5;
	static GatewayProcess gateway;
	static File folder;

	/** Starts a gateway without H2 on its classpath and adds the driver's jar as the server would. */
	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("jdbc").toFile();
		// The jar H2 was loaded from in this test JVM.
		File jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File copy = new File(folder, jar.getName());
		Files.copy(jar.toPath(), copy.toPath());
		// Every classpath path with the H2 jar's file name is filtered out, so the driver is
		// absent until the copy is added.
		gateway = new GatewayProcess(0, path -> !new File(path).getName().equals(jar.getName()));
		try (DatabaseServer server = gateway.connected()) {
			// Fails first, proving H2 is not reachable yet.
			assertEquals(EXCEPTION_RAISED, server.call(LOAD_JAVA_CLASS_SYNCH, 0, "org.h2.Driver"));
			assertEquals(32, server.call(ADD_TO_CURRENT_CLASSPATH, 0, 1, copy.getPath()));
			// The same load now succeeds after the one path was added.
			assertEquals(39, server.call(LOAD_JAVA_CLASS_SYNCH, 0, "org.h2.Driver"));
		}
	}

	@AfterClass
	public static void stop() {
		gateway.close();
	}

	static String url(String name) {
		// For example "rows" gives jdbc:h2:<temp folder>/rows, a file database.
		return "jdbc:h2:" + new File(folder, name).getPath();
	}

	/** Sends a request and returns its reply, which must be of the same kind. */
	static CacheBufferRO jdbc(DatabaseServer server, int kind, Object... values) throws Exception {
		// The request kind goes in the header id; any other reply type carries an error text,
		// which becomes the failure message.
		if (server.call(JavaGateway.MESSAGE_JDBC_GATEWAY, kind, values) != JDBC_GATEWAY_MESSAGE)
			fail(server.wire().getString());
		// A valid reply echoes the kind it answers.
		assertEquals(kind, server.id);
		return server.wire();
	}

	static List<Object> items(CacheBufferRO wire) throws Exception {
		List<Object> items = new ArrayList<Object>();
		// Reads every remaining item of the reply.
		while (!wire.isEnd())
			items.add(wire.get());
		return items;
	}

	static int connect(DatabaseServer server, String name) throws Exception {
		// The first int of the CONNECT reply is the connection handle used by later requests.
		return jdbc(server, CONNECT, url(name), "sa", "").getInt();
	}

	/** Prepares and executes SQL with parameters given as type and value pairs; the reply stays on the wire. */
	static int run(DatabaseServer server, int connection, String sql, Object... typedValues) throws Exception {
		int statement = jdbc(server, PREPARE, connection, sql).getInt();
		// Pairs become 1-based indices: (INTEGER, 1, VARCHAR, "a") binds parameter 1 and then
		// parameter 2.
		for (int i = 0; i < typedValues.length; i += 2)
			jdbc(server, SET_PARAMETER, statement, i / 2 + 1, typedValues[i], typedValues[i + 1]);
		// The EXECUTE reply stays on server.wire() for the caller to read.
		jdbc(server, EXECUTE, statement);
		return statement;
	}

	static List<Object> count(DatabaseServer server, int connection) throws Exception {
		// Fetches at most one row; a reply of (1, false, "0") is one row, no more rows, and the
		// count as a string.
		return items(jdbc(server, FETCH, run(server, connection, "SELECT COUNT(*) FROM t"), 1));
	}

	/** Opens a file database from this JVM once no gateway holds its lock any more. */
	static Connection open(String name) throws Exception {
		// Up to 51 tries 100 ms apart, about five seconds, because the gateway may release the
		// file lock just after replying.
		for (int tries = 0;; tries++) {
			try {
				return DriverManager.getConnection(url(name), "sa", "");
			} catch (SQLException e) {
				if (tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void parametersNullsFetchesAndUpdateCount() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			int connection = connect(server, "rows");
			run(server, connection, "CREATE TABLE t(id INT, name VARCHAR(20))");
			int insert = run(server, connection, "INSERT INTO t VALUES(?, ?)", Types.INTEGER, 1, Types.VARCHAR, "a");
			// false for no result set, then 1 row inserted.
			assertEquals(Arrays.asList(false, 1, 0), items(server.wire()));
			// an int sent as a string, and a null
			for (Object[] row : new Object[][] { { "2", null }, { 3, "c" } }) {
				// "2" is sent as a string for an INTEGER parameter, and the null binds SQL NULL.
				jdbc(server, SET_PARAMETER, insert, 1, Types.INTEGER, row[0]);
				jdbc(server, SET_PARAMETER, insert, 2, Types.VARCHAR, row[1]);
				assertEquals(Arrays.asList(false, 1, 0), items(jdbc(server, EXECUTE, insert)));
			}
			int query = run(server, connection, "SELECT id, name AS label FROM t ORDER BY id");
			// A query's reply gives true, -1, the column count 2, then each column's upper-cased
			// label and java.sql.Types code.
			assertEquals(Arrays.asList(true, -1, 2, "ID", Types.INTEGER, "LABEL", Types.VARCHAR), items(server.wire()));
			// A fetch reply holds the rows returned, whether more remain, then each value as a
			// string with NULL kept as null.
			assertEquals(Arrays.asList(2, true, "1", "a", "2", null), items(jdbc(server, FETCH, query, 2)));
			assertEquals(Arrays.asList(1, false, "3", "c"), items(jdbc(server, FETCH, query, 2)));
			jdbc(server, CLOSE_STATEMENT, query);
			// id > 1 matches rows 2 and 3, hence the update count 2.
			run(server, connection, "UPDATE t SET name = ? WHERE id > ?", Types.VARCHAR, "z", Types.INTEGER, 1);
			assertEquals(Arrays.asList(false, 2, 0), items(server.wire()));
		}
	}

	@Test
	public void streamChunksAreBoundAtExecute() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			int connection = connect(server, "streams");
			run(server, connection, "CREATE TABLE t(txt CLOB, bin BLOB)");
			int insert = jdbc(server, PREPARE, connection, "INSERT INTO t VALUES(?, ?)").getInt();
			// Chunks for the same parameter add up in order, with text and binary interleaved, and
			// are bound only at EXECUTE.
			jdbc(server, ADD_TEXT_CHUNK, insert, 1, "h\u00e9llo ");
			jdbc(server, ADD_BINARY_CHUNK, insert, 2, new byte[] { 1, 2 });
			jdbc(server, ADD_TEXT_CHUNK, insert, 1, "w\u00f6rld");
			jdbc(server, ADD_BINARY_CHUNK, insert, 2, new byte[] { 0, -1 });
			assertEquals(Arrays.asList(false, 1, 0), items(jdbc(server, EXECUTE, insert)));
			CacheBufferRO wire = jdbc(server, FETCH, run(server, connection, "SELECT txt, bin FROM t"), 5);
			// The non-ASCII letters survive both directions.
			assertEquals(Arrays.asList(1, false, "h\u00e9llo w\u00f6rld"), Arrays.asList(wire.getInt(), wire.getBoolean(), wire.getString()));
			assertArrayEquals(new byte[] { 1, 2, 0, -1 }, wire.getByteArray());
		}
	}

	@Test
	public void rollbackAndCommit() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			int connection = connect(server, "transactions");
			run(server, connection, "CREATE TABLE t(id INT)");
			// With autocommit off, the rollback below discards the insert of 1, so the count stays
			// 0.
			jdbc(server, SET_AUTOCOMMIT, connection, false);
			run(server, connection, "INSERT INTO t VALUES(1)");
			jdbc(server, ROLLBACK, connection);
			assertEquals(Arrays.asList(1, false, "0"), count(server, connection));
			run(server, connection, "INSERT INTO t VALUES(2)");
			jdbc(server, COMMIT, connection);
			// A rollback after commit leaves the committed row, so the count is 1.
			jdbc(server, ROLLBACK, connection);
			assertEquals(Arrays.asList(1, false, "1"), count(server, connection));
		}
	}

	@Test
	public void failuresAreRaisedAndServingGoesOn() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			int connection = connect(server, "failures");
			// A raw call rather than jdbc(), which would fail the test on the exception reply.
			assertEquals(EXCEPTION_RAISED, server.call(JavaGateway.MESSAGE_JDBC_GATEWAY, PREPARE, connection, "SELEKT 1"));
			assertTrue(server.wire().getString().startsWith("org.h2.jdbc.JdbcSQLSyntaxErrorException: Syntax error"));
			// An unknown request kind is raised the same way.
			assertEquals(EXCEPTION_RAISED, server.call(JavaGateway.MESSAGE_JDBC_GATEWAY, 99));
			assertTrue(server.wire().getString().contains("Unknown JDBC gateway request: 99"));
			// The connection still serves after both failures.
			assertEquals(Arrays.asList(1, false, "1"), items(jdbc(server, FETCH, run(server, connection, "SELECT 1"), 5)));
		}
	}

	@Test
	public void disconnectsCloseTheDatabases() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			int left = connect(server, "left");
			run(server, left, "CREATE TABLE t(id INT)");
			// Disconnected straight after connecting, so the database can be reopened here at
			// once.
			jdbc(server, DISCONNECT, connect(server, "closed"));
			// H2 locks a file database while it is open: this JVM opens it only once the gateway closed it
			open("closed").close();
			jdbc(server, SET_AUTOCOMMIT, left, false);
			// Left uncommitted when the gateway is told to disconnect.
			run(server, left, "INSERT INTO t VALUES(1)");
			assertEquals(4, server.call(GATEWAY_DISCONNECT, 0));
		}
		// Opens only after the gateway has released the lock on "left".
		try (Connection connection = open("left"); ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM t")) {
			count.next();
			assertEquals(0, count.getInt(1)); // the uncommitted insert was not kept
		}
	}
}
