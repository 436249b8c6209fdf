/*
 * Runs a gateway JVM started once for the whole class and shared by every test, and drives it over
 * the wire as the server would: each test opens its own connection, mostly through
 * GatewayProcess.connected, sends requests with server.call, checks the reply kind it returns,
 * then reads the reply's items from server.wire() in the order the gateway wrote them. The helpers
 * wrap the two most used requests, GET_JAVA_PROXY to make a Counter and EXECUTE_METHOD to call it.
 * Tests that need other start arguments, or that end the process, start a GatewayProcess of their
 * own.
 */
package com.selberix.gateway;

import static com.selberix.gateway.JavaGateway.*;
import static org.junit.Assert.*;

import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.CacheListReader;
import com.selberix.server.DatabaseServer;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GatewayTest {
	/**
	 * Passed where an oref goes, the class name is the target of a static call, as with greet and
	 * closed.
	 */
	static final String COUNTER = "com.selberix.gateway.Counter";
	/**
	 * Static state such as Counter.closed lives in this one process, so it carries over between
	 * tests and their connections.
	 */
	static GatewayProcess gateway;

	@BeforeClass
	public static void start() throws Exception {
		gateway = new GatewayProcess();
	}

	@AfterClass
	public static void stop() {
		gateway.close();
	}

	/** Makes a Counter for an oref through its one constructor. */
	static void newCounter(DatabaseServer server, String oref, int start) throws Exception {
		// Gives no type names before the argument, unlike the describe and StringBuilder calls
		// below, which a class with a single constructor doesn't need.
		assertEquals(GET_JAVA_PROXY, server.call(MESSAGE_GET_JAVA_PROXY, 0, 0, oref, COUNTER, -1, start));
	}

	/**
	 * With EXCEPTION_RAISED as expected, the wire's first item is the stack trace text.
	 */
	static CacheBufferRO execute(DatabaseServer server, int expected, Object... values) throws Exception {
		assertEquals(expected, server.call(MESSAGE_EXECUTE_METHOD, 0, values));
		return server.wire();
	}

	/** Executes a method and returns the value that it returned, after its type. */
	static Object result(DatabaseServer server, Object... values) throws Exception {
		// Skips the type name (for example %Integer); this fits only returns that are one item,
		// not lists.
		execute(server, EXECUTE_METHOD, values).getString();
		return server.wire().get();
	}

	@Test
	public void missingPortIsRefused() throws Exception {
		try {
			// Runs in this test's JVM: with no port argument main throws before it opens any
			// socket.
			JavaGateway.main(new String[0]);
			fail();
		} catch (GatewayException e) {
			assertEquals("Port number must be supplied as the first command line argument", e.getMessage());
		}
	}

	@Test
	public void connectEchoesVersionsAndLogs() throws Exception {
		try (DatabaseServer server = gateway.connect(null)) {
			// Same layout as connected, but with an ISO-8859-1 charset, no classpath entries and
			// the first flag true; the reply returns 3 and 9 from it.
			assertEquals(CONNECT, server.call(MESSAGE_CONNECT, 0, 3, 1, "ISO-8859-1", "7", "", 0, true, false, 9));
			assertEquals(3, server.wire().getInt());
			assertEquals(9, server.wire().getInt());
			// strings now travel in the server's charset
			assertEquals("hello \u00e9t\u00e9", result(server, 0, COUNTER, "greet", -1, "\u00e9t\u00e9"));
			// output capture is off: nothing printed comes back
			newCounter(server, "c1", 0);
			// The first item is skipped; where captured output would come, the reply holds
			// UNDEFINED.
			CacheBufferRO wire = execute(server, EXECUTE_METHOD, 0, "c1", "print", -1, "not captured");
			wire.get();
			assertSame(CacheListReader.UNDEFINED, wire.get());
			assertEquals(PING, server.call(MESSAGE_PING, 0));
		}
		// Read once the connection is closed, from the file named on the gateway's command line.
		String log = new String(Files.readAllBytes(gateway.log.toPath()));
		assertTrue(log, log.contains(" >> CONNECT") && log.contains(" << EXECUTE_METHOD") && log.contains(" >> PING"));
	}

	@Test
	public void passphrase() throws Exception {
		try (GatewayProcess secured = new GatewayProcess("00a1b2c3d4e5f6a7")) {
			try (DatabaseServer server = secured.connect("00a1b2c3d4e5f6a7")) {
				assertEquals(PING, server.call(MESSAGE_PING, 0));
			}
			// Differs from the gateway's passphrase only in its last digit, so the gateway answers
			// DISCONNECT instead of serving.
			try (DatabaseServer server = secured.connect("00a1b2c3d4e5f6a8")) {
				assertEquals(DISCONNECT, server.reply());
			}
		}
	}

	@Test
	public void constructorsAndMethods() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			newCounter(server, "c1", 5);
			// Reply: the server type name, then the value, 5 + 3 = 8.
			assertEquals("%Integer", execute(server, EXECUTE_METHOD, 0, "c1", "add", -1, 3).getString());
			assertEquals(8, server.wire().getInt());
			assertEquals("hello you", result(server, 0, COUNTER, "greet", -1, "you"));
			// A count of 1 and a server type name pick the overload: %Integer gives describe(int),
			// %String gives describe(String).
			assertEquals("int 4", result(server, 0, "c1", "describe", 1, "%Integer", 4));
			assertEquals("string x", result(server, 0, "c1", "describe", 1, "%String", "x"));
			// overloaded constructors
			assertEquals(GET_JAVA_PROXY, server.call(MESSAGE_GET_JAVA_PROXY, 0, 0, "sb", "java.lang.StringBuilder", 1, "%String", "abc"));
			assertEquals("abc", result(server, 0, "sb", "toString", 0));
			// public fields
			execute(server, EXECUTE_METHOD, 0, "c1", "setvalue", 20);
			assertEquals(20, result(server, 0, "c1", "getvalue"));
		}
	}

	@Test
	public void returnedObjectGetsAnOref() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			newCounter(server, "c1", 1);
			CacheBufferRO wire = execute(server, EXECUTE_METHOD, 0, "c1", "next", -1);
			assertEquals(COUNTER, wire.getString());
			String oref = wire.getString();
			// A returned object that the server has no oref for gets a generated one that ends in
			// "@" and the class name.
			assertTrue(oref, oref.endsWith("@" + COUNTER));
			// next() made a counter at 2, so adding 10 gives 12.
			assertEquals(12, result(server, 0, oref, "add", -1, 10));
		}
	}

	@Test
	public void arraysBothWaysAndCapturedOutput() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			newCounter(server, "c1", 0);
			// doubled changes its argument in place, so the reply carries the returned array and
			// then the argument, both {2, 4, 6}.
			CacheBufferRO wire = execute(server, EXECUTE_METHOD, 0, "c1", "doubled", -1, "other", 3, 1, 2, 3);
			for (int pass = 0; pass < 2; pass++) { // the returned array, then the argument written back
				assertEquals("%ListOfDataTypes", wire.getString());
				assertEquals(3, wire.getInt());
				assertArrayEquals(new int[] { 2, 4, 6 }, new int[] { wire.getInt(), wire.getInt(), wire.getInt() });
			}
			wire = execute(server, EXECUTE_METHOD, 0, "c1", "print", -1, "printed");
			wire.getString(); // the argument, not an array
			// The gateway runs on the same machine, so its line separator is this JVM's.
			assertEquals("printed" + System.lineSeparator(), wire.getString());
			assertNull(wire.getString());
			// the next call carries only what it printed itself
			wire = execute(server, EXECUTE_METHOD, 0, "c1", "add", -1, 1);
			wire.getString();
			wire.getInt();
			wire.getString();
			// The output slot is null because getWire resets the capture after each reply, so
			// print's line isn't sent again.
			assertNull(wire.getString());
		}
	}

	@Test
	public void exceptionIsRaisedAndServingGoesOn() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			newCounter(server, "c1", 0);
			String trace = execute(server, EXCEPTION_RAISED, 0, "c1", "fail", -1).getString();
			assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: failed on purpose"));
			assertTrue(execute(server, EXCEPTION_RAISED, 0, "c1", "nothing", -1).getString().contains("Member not found: nothing"));
			assertEquals(LOAD_JAVA_CLASS, server.call(MESSAGE_LOAD_JAVA_CLASS, 0, "java.util.ArrayList"));
			assertEquals(LOAD_JAVA_CLASS_SYNCH, server.call(MESSAGE_LOAD_JAVA_CLASS_SYNCH, 0, COUNTER));
			// A failed load is raised as an exception too, and the PING below shows the connection
			// is still served.
			assertEquals(EXCEPTION_RAISED, server.call(MESSAGE_LOAD_JAVA_CLASS, 0, "no.such.Clazz"));
			assertTrue(server.wire().getString().startsWith("java.lang.ClassNotFoundException: no.such.Clazz"));
			assertEquals(PING, server.call(MESSAGE_PING, 0));
		}
	}

	@Test
	public void fetchAndSendObject() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			newCounter(server, "c1", 4);
			assertEquals(SEND_OBJECT, server.call(MESSAGE_SEND_OBJECT, 0, 0, "c1", 1, "value", 42));
			// a returned object array: the new object's oref and the known one, each in its place
			CacheBufferRO wire = execute(server, EXECUTE_METHOD, 0, "c1", "pair", -1);
			List<Object> pair = Arrays.asList(wire.getString(), wire.getInt(), wire.getString(), wire.getString());
			// The new counter gets the generated oref 1@ plus its class name, while this, already
			// known, comes back as c1.
			assertEquals(Arrays.asList("%ListOfObjects", 2, "1@" + COUNTER, "c1"), pair);
			assertEquals(FETCH_OBJECT, server.call(MESSAGE_FETCH_OBJECT, 0, 0, "c1"));
			Map<String, Object> fields = new HashMap<String, Object>();
			wire = server.wire();
			for (int count = wire.getInt(); count > 0; count--) {
				String name = wire.getString();
				// Each field's name is followed by an int: below 2 one value follows, otherwise a
				// list read as four items like the pair above.
				fields.put(name, wire.getInt() < 2 ? wire.get() : Arrays.asList(wire.getString(), wire.getInt(), wire.getString(), wire.getString()));
			}
			assertEquals(42, fields.get("value"));
			assertTrue(fields.containsKey("closed"));
			assertEquals(pair, fields.get("pair"));
			assertEquals("c", fields.get("letter"));
			// A char comes back as a one-character string and a byte as a one-byte array.
			assertArrayEquals(new byte[] { 7 }, (byte[]) fields.get("small"));
			// the linked object got an oref that later calls find
			assertEquals("linked", result(server, 0, fields.get("link"), "toString", -1));
		}
	}

	@Test
	public void destructCallbackRunsOnCloseAndAtDisconnect() throws Exception {
		int before;
		try (DatabaseServer server = gateway.connected()) {
			// closed is static and other tests' counters may raise it, so the test compares
			// against this starting count.
			before = (Integer) result(server, 0, COUNTER, "closed", -1);
			newCounter(server, "c1", 0);
			newCounter(server, "c2", 0);
			server.call(MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK, 0, "c1", "close");
			server.call(MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK, 0, "c2", "close");
			// the server closed c1: its oref heads the next request
			assertEquals(before + 1, result(server, 1, "c1", COUNTER, "closed", -1));
			// c2's close callback is still registered and runs at DISCONNECT, which the next
			// connection sees as before + 2.
			assertEquals(DISCONNECT, server.call(MESSAGE_DISCONNECT, 0));
		}
		try (DatabaseServer server = gateway.connected()) {
			assertEquals(before + 2, result(server, 0, COUNTER, "closed", -1));
		}
	}

	@Test
	public void serviceCall() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			// Reverser.execute returns the bytes in reverse order.
			assertEquals(SERVICE_CALL, server.call(MESSAGE_SERVICE_CALL, 0, COUNTER + ".Reverser", new byte[] { 1, 2, 3 }));
			assertArrayEquals(new byte[] { 3, 2, 1 }, server.wire().getByteArray());
		}
	}

	@Test
	public void shutdownEndsTheProcess() throws Exception {
		// A process of its own, since SHUTDOWN ends it; send rather than call, as the test waits
		// for the process to exit, not for a reply.
		try (GatewayProcess doomed = new GatewayProcess(); DatabaseServer server = doomed.connected()) {
			server.send(MESSAGE_SHUTDOWN, 0);
			assertTrue(doomed.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, doomed.process.exitValue());
		}
	}
}
