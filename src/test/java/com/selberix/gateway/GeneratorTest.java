/*
 * Compiles six small packages, a to f, once per class. Each package has a Shape that refers to a
 * Part. Package a stays a folder of classes and b to f are packed into jars; then one gateway is
 * started and shared by all tests. Each test opens a DatabaseServer connection and sends one
 * gateway request. It checks the reply id, then the class texts left in classTexts or the items
 * read from the wire. addedFolderAndJarServeTheirClasses moves package a out of dir into a
 * subfolder.
 */
package com.selberix.gateway;

import static com.selberix.gateway.JavaGateway.*;
import static org.junit.Assert.*;

import com.selberix.server.DatabaseServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Classes that the gateway did not start with: p.Shape and p.Part for p = a to f, built here. */
public class GeneratorTest {
	/**
	 * Shared by every test and closed in stop().
	 */
	static GatewayProcess gateway;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// One temp folder holds the sources, the compiled classes under p/ and the jars p.jar.
		dir = Files.createTempDirectory("generator").toFile();
		List<String> args = new ArrayList<String>(Arrays.asList("-d", dir.getPath()));
		// "abcdef".split("") yields the six single letters, one package each.
		for (String p : "abcdef".split("")) {
			// The int constructor, the public field, the Part-returning method and the static
			// String method give the Constructor, getsides/setsides, part() and ClassMethod lines
			// checked later; part() also makes Part a dependency of Shape.
			args.add(source(p + "/Shape", "public int sides; public Shape(int s) { sides = s; } public Part part() { return null; }"
					+ " public static String name(String s) { return \"shape \" + s; }"));
			args.add(source(p + "/Part", ""));
		}
		// The system compiler returns 0 only if every source compiled; the null streams leave it
		// on the default console streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// package a stays a folder, the others become jars with Part first
		for (String p : "bcdef".split("")) {
			// Part.class is written before Shape.class, which is the order listsTheClassesOfAJar
			// expects the names back in.
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar(p)))) {
				for (String name : new String[] { "/Part.class", "/Shape.class" }) {
					out.putNextEntry(new JarEntry(p + name));
					out.write(Files.readAllBytes(new File(dir, p + name).toPath()));
				}
			}
		}
		gateway = new GatewayProcess();
	}

	static String source(String name, String body) throws Exception {
		File file = new File(dir, name + ".java");
		file.getParentFile().mkdirs();
		// The slash is turned into the class header, so "d/Shape" becomes "package d; public class
		// Shape { body }" in dir/d/Shape.java.
		Files.write(file.toPath(), ("package " + name.replace("/", "; public class ") + " { " + body + " }").getBytes());
		return file.getPath();
	}

	static String jar(String p) {
		return new File(dir, p + ".jar").getPath();
	}

	@AfterClass
	public static void stop() {
		gateway.close();
	}

	@Test
	public void generatesAClassWithItsDependenciesOnce() throws Exception {
		Map<String, String> texts;
		try (DatabaseServer server = gateway.connected()) {
			// After the class name come a count of 1 with d's jar, then a count of 0; the third
			// request below puts its one exclusion in that second list.
			assertEquals(GENERATE_CLASSES, server.call(MESSAGE_GENERATE_CLASSES, 0, "d.Shape", 1, jar("d"), 0));
			// Kept after the connection closes so the next requests can compare against it.
			texts = server.classTexts;
		}
		// its dependency from the jar, and no system class at systemClassLevel 0
		assertEquals(new HashSet<String>(Arrays.asList("d.Shape", "d.Part")), texts.keySet());
		String text = texts.get("d.Shape");
		// The TIMESTAMP line is the jar's last-modified time in Timestamp.toString form, so
		// rebuilding the jar changes every generated text.
		String stamp = "Parameter TIMESTAMP = \"" + new Timestamp(new File(jar("d")).lastModified()) + "\";\n";
		assertTrue(text, text.startsWith("Class d.Shape [ JavaClass = d.Shape ]\n{\n" + stamp) && text.endsWith("\n}\n"));
		// int and String map to %Integer and %String, the public field gets a getter and setter,
		// and equals inherited from Object is listed too.
		for (String line : new String[] { "Constructor(p1 As %Integer)", "Method part() As d.Part", "ClassMethod name(p1 As %String) As %String",
				"Method getsides() As %Integer", "Method setsides(p1 As %Integer)", "Method equals(p1 As java.lang.Object) As %Boolean" }) {
			assertTrue(text, text.contains("\n" + line + "\n"));
		}
		// asked again: only the class that the server holds an older text of is sent
		try (DatabaseServer server = gateway.connected()) {
			server.classTexts.put("d.Shape", "TIMESTAMP = \"1999-01-01 00:00:00.0\"");
			server.classTexts.put("d.Part", stamp);
			assertEquals(GENERATE_CLASSES, server.call(MESSAGE_GENERATE_CLASSES, 0, "d.Shape", 0, 0));
			assertEquals(text, server.classTexts.get("d.Shape"));
			assertEquals(stamp, server.classTexts.get("d.Part"));
		}
		// an exclusion from the request
		try (DatabaseServer server = gateway.connected()) {
			// "d.Pa" is enough to leave d.Part out of the result.
			assertEquals(GENERATE_CLASSES, server.call(MESSAGE_GENERATE_CLASSES, 0, "d.Shape", 0, 1, "d.Pa"));
			assertEquals(Collections.singleton("d.Shape"), server.classTexts.keySet());
		}
	}

	@Test
	public void generatesEveryClassOfAJar() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			// A jar path in place of a class name asks for every class in that jar.
			assertEquals(GENERATE_CLASSES, server.call(MESSAGE_GENERATE_CLASSES, 0, jar("e"), 0, 0));
			assertEquals(new HashSet<String>(Arrays.asList("e.Part", "e.Shape")), server.classTexts.keySet());
		}
	}

	@Test
	public void systemClassesAreGeneratedAboveLevel0() throws Exception {
		// A second gateway at level 1 whose filter accepts every path, connected with f's jar;
		// both are closed by the try.
		try (GatewayProcess level1 = new GatewayProcess(1, path -> true); DatabaseServer server = level1.connected(jar("f"))) {
			assertEquals(GENERATE_CLASSES, server.call(MESSAGE_GENERATE_CLASSES, 0, "f.Part", 0, 0));
			// containsAll rather than equality, since the system classes pulled in go beyond these
			// two.
			assertTrue(server.classTexts.keySet().containsAll(Arrays.asList("f.Part", "java.lang.Object", "java.lang.Class")));
		}
	}

	@Test
	public void listsTheClassesOfAJar() throws Exception {
		try (DatabaseServer server = gateway.connected()) {
			// The reply holds a count, then one class name per entry.
			assertEquals(GET_AVAILABLE_CLASSES, server.call(MESSAGE_GET_AVAILABLE_CLASSES, 0, jar("e")));
			assertEquals(2, server.wire().getInt());
			assertEquals(Arrays.asList("e.Part", "e.Shape"), Arrays.asList(server.wire().getString(), server.wire().getString()));
			// An empty path lists nothing; the ping after it shows the connection still answers.
			assertEquals(GET_AVAILABLE_CLASSES, server.call(MESSAGE_GET_AVAILABLE_CLASSES, 0, ""));
			assertEquals(0, server.wire().getInt());
			assertEquals(PING, server.call(MESSAGE_PING, 0));
		}
	}

	@Test
	public void addedFolderAndJarServeTheirClasses() throws Exception {
		File folder = new File(dir, "folder");
		folder.mkdir();
		// After the move, a.Shape resolves from folder as a/Shape.class.
		Files.move(new File(dir, "a").toPath(), new File(folder, "a").toPath());
		try (DatabaseServer server = gateway.connected(jar("c"))) {
			// b's jar is not yet on the classpath, so loading b.Shape raises an exception.
			assertEquals(EXCEPTION_RAISED, server.call(MESSAGE_LOAD_JAVA_CLASS, 0, "b.Shape"));
			// A count of 2, then the folder and b's jar.
			assertEquals(ADD_TO_CURRENT_CLASSPATH, server.call(MESSAGE_ADD_TO_CURRENT_CLASSPATH, 0, 2, folder.getPath(), jar("b")));
			for (String p : "abc".split("")) {
				// Builds a proxy named by the letter from p.Shape, constructed with 3, for a from
				// the folder, b from the added jar and c from the connection's jar.
				assertEquals(GET_JAVA_PROXY, server.call(MESSAGE_GET_JAVA_PROXY, 0, 0, p, p + ".Shape", -1, 3));
				// getsides returns the constructor argument 3.
				assertEquals(3, GatewayTest.result(server, 0, p, "getsides"));
				assertEquals("shape x", GatewayTest.result(server, 0, p + ".Shape", "name", -1, "x"));
			}
		}
	}
}
