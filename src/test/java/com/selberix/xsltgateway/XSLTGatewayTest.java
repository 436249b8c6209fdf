/*
 * One gateway and one server connection are shared by every test and closed after the last. xslt()
 * builds a request of eleven values: the callback, resolver and handler names, the parameter list,
 * the XML and XSL byte lengths, then up to five names padded with null. It sends the XSL and XML
 * bytes as separate raw messages and then waits for the reply. Style sheets compiled under a name
 * stay usable in later requests. A failure comes back as reply id 8 with its text in
 * server.errors. Other tests cover callbacks into the server for evaluate, include and document
 * resolution, and the class's main.
 */
package com.selberix.xsltgateway;

import static com.selberix.gateway.JavaGateway.MESSAGE_XSLT;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.selberix.gateway.GatewayProcess;
import com.selberix.server.DatabaseServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSLTGatewayTest {
	/**
	 * One root for the whole class, removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static GatewayProcess gateway;
	static DatabaseServer server;

	@BeforeClass
	public static void start() throws Exception {
		gateway = new GatewayProcess();
		server = gateway.connected();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		gateway.close();
	}

	static String xsl(String body) {
		// Binding prefix x to the java: URI of XSLTGateway lets style sheets call its static
		// methods as extension functions.
		return "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:x='java:"
				+ XSLTGateway.class.getName() + "'><xsl:output method='text'/>" + body + "</xsl:stylesheet>";
	}

	static String file(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
		return file.getPath();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
	}

	/**
	 * Sends a request (callback "cb", resolver "er", handler "eh"), then its XSL and XML bytes;
	 * names are source, xsl and target file, compiled name, string source. Returns the reply's id.
	 */
	static int xslt(int type, List<String> params, String xsl, String xml, String... names) throws Exception {
		// A missing text becomes an empty array, so its length is 0 and no raw message is sent for
		// it.
		byte[] x = xsl == null ? new byte[0] : xsl.getBytes(UTF_8), s = xml == null ? new byte[0] : xml.getBytes(UTF_8);
		List<Object> values = new ArrayList<Object>(Arrays.asList("cb", "er", params, "eh", s.length, x.length));
		values.addAll(Arrays.asList(names));
		// Absent names go as nulls so each name keeps its fixed position.
		while (values.size() < 11) {
			values.add(null);
		}
		server.send(MESSAGE_XSLT, type, values.toArray());
		// XSL bytes first, then XML.
		for (byte[] bytes : new byte[][] { x, s }) {
			if (bytes.length > 0) {
				// A ByteBuffer is appended as raw bytes with no item tag.
				server.send(MESSAGE_XSLT, 0, ByteBuffer.wrap(bytes));
			}
		}
		server.reply();
		return server.id;
	}

	/** A stream transform; returns its output. */
	static String stream(String xsl) throws Exception {
		// Type 11 transforms the streamed XSL and XML; the reply is a byte count, then that many
		// raw bytes.
		assertEquals(11, xslt(11, null, xsl, "<a>A</a>"));
		return new String(server.wire().getRawBytes(server.wire().getInt()), UTF_8);
	}

	static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void compileTransformAndRelease() throws Exception {
		String xsl = xsl("<xsl:param name='p'/><xsl:param name='q'/><xsl:template match='/'><xsl:value-of select='a, $p, $q'/></xsl:template>");
		// Type 3 compiles the streamed XSL under the compiled name "s".
		assertEquals(1, xslt(3, null, xsl, null, null, null, null, "s"));
		// Type 2 compiles the file c.xsl under "f".
		assertEquals(1, xslt(2, null, null, null, null, file("c.xsl", xsl), null, "f"));
		// Type 12 runs "s" on streamed XML, with parameters given as name and value pairs.
		assertEquals(12, xslt(12, Arrays.asList("p", "P", "q", "Q"), null, "<a>A</a>", null, null, null, "s"));
		assertEquals("A P Q", new String(server.wire().getRawBytes(server.wire().getInt()), UTF_8));
		assertEquals(13, xslt(13, null, null, null, null, null, null, "f", "<a>\u00e9</a>"));
		// "é" plus the two separators of the empty p and q is 3 characters but 4 UTF-8 bytes.
		assertEquals(4, server.wire().getInt()); // bytes, not characters
		assertEquals("\u00e9  ", server.wire().getString());
		String target = new File(tmp.getRoot(), "c.txt").getPath();
		// Type 10 runs "f" from file to file.
		assertEquals(10, xslt(10, null, null, null, file("c.xml", "<a>F</a>"), null, target, "f"));
		assertEquals("F  ", read(target));
		// Type 14 releases "s": running it next fails with 8, while "f" still works.
		assertEquals(1, xslt(14, null, null, null, null, null, null, "s"));
		assertEquals(8, xslt(12, null, null, "<a/>", null, null, null, "s"));
		assertTrue(last(server.errors).contains("Compiled style sheet not found."));
		assertEquals(13, xslt(13, null, null, null, null, null, null, "f", "<a>B</a>"));
	}

	@Test
	public void transformFromFilesAndStreams() throws Exception {
		String xsl = xsl("<xsl:template match='/'>[<xsl:value-of select='a'/>]</xsl:template>");
		String target = new File(tmp.getRoot(), "t.txt").getPath();
		// Type 9 transforms files only: source, style sheet and target.
		assertEquals(9, xslt(9, null, null, null, file("t.xml", "<a>T</a>"), file("t.xsl", xsl), target));
		assertEquals("[T]", read(target));
		assertEquals("[A]", stream(xsl));
	}

	@Test
	public void evaluateCallsTheServer() throws Exception {
		List<List<String>> calls = new ArrayList<List<String>>();
		// Each call's arguments start with the callback name, so evaluate(a) arrives as ["cb",
		// "A"] and is answered "R2".
		server.callbackHandler = args -> calls.add(args) ? "R" + args.size() : null;
		assertEquals("R2 R3", stream(xsl("<xsl:template match='/'><xsl:value-of select=\"x:evaluate(a), x:evaluate('b', 'c')\"/></xsl:template>")));
		assertEquals(Arrays.asList(Arrays.asList("cb", "A"), Arrays.asList("cb", "b", "c")), calls);
	}

	@Test
	public void includeAndDocumentAreResolvedByTheServer() throws Exception {
		List<String> uris = new ArrayList<String>();
		server.entityHandler = args -> {
			// The second argument is the href followed directly by the base URI, which is why
			// startsWith tells i.xsl from d.xml.
			uris.add(args.get(0) + " " + args.get(1));
			return (args.get(1).startsWith("i") ? xsl("<xsl:template match='a'>inc </xsl:template>") : "<d>doc</d>").getBytes(UTF_8);
		};
		String xsl = file("m.xsl", xsl("<xsl:include href='i.xsl'/><xsl:template match='/'><xsl:apply-templates/><xsl:value-of select=\"document('d.xml')\"/></xsl:template>"));
		assertEquals(1, xslt(2, null, null, null, null, xsl, null, "m"));
		assertEquals(13, xslt(13, null, null, null, null, null, null, "m", "<a/>"));
		// Skips the byte count.
		server.wire().getInt();
		assertEquals("inc doc", server.wire().getString());
		String base = new File(xsl).toURI().toString();
		assertEquals(Arrays.asList("er i.xsl" + base, "er d.xml" + base), uris);
	}

	@Test
	public void messagesAndErrorsThenServingGoesOn() throws Exception {
		String ok = xsl("<xsl:template match='/'><xsl:message>hi</xsl:message>ok</xsl:template>");
		assertEquals("ok", stream(ok));
		// xsl:message text arrives as a warning prefixed with the handler name and ending in CRLF.
		assertTrue(last(server.warnings).matches("eh: .*hi\r\n"));
		// An unclosed stylesheet fails to compile, with 8.
		assertEquals(8, xslt(3, null, "<xsl:stylesheet", null, null, null, null, "bad"));
		assertTrue(last(server.errors).startsWith("eh: "));
		assertEquals("ok", stream(ok));
		// A run-time error() also comes back as 8, carrying its message.
		assertEquals(8, xslt(11, null, xsl("<xsl:template match='/'><xsl:value-of select=\"error((), 'boom')\"/></xsl:template>"), "<a/>"));
		assertTrue(last(server.errors).contains("boom"));
		assertEquals("ok", stream(ok));
		assertEquals(8, xslt(99, null, null, null));
		assertTrue(last(server.errors).contains("Request type not recognized."));
		assertEquals("ok", stream(ok));
	}

	/** main's fixed C:/Projects paths are relative on Linux: it runs in the temp folder. */
	@Test
	public void mainTransformsItsFixedFiles() throws Exception {
		// Relative here, since main runs with the temp folder as its working directory.
		String dir = "C:/Projects/XSLT/HS/";
		file(dir + "doe, jane.xml", "<a>jane</a>");
		file(dir + "HITSP_C32-compiled.xsl", xsl("<xsl:template match='/'>main <xsl:value-of select='a'/></xsl:template>"));
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), XSLTGateway.class.getName()).directory(tmp.getRoot()).inheritIO().start();
		assertEquals(0, main.waitFor());
		// main writes target.xml beside its input files.
		assertEquals("main jane", read(new File(tmp.getRoot(), dir + "target.xml").getPath()));
	}
}
