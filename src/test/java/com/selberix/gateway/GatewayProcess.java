package com.selberix.gateway;

import com.selberix.server.DatabaseServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Starts JavaGateway.main in a JVM of its own, as the README's start command does, on this
 * machine's loopback address with a log file, on a platform whose charset is not UTF-8.
 */
public class GatewayProcess implements AutoCloseable {
	public final Process process;
	public final int port;
	public final File log;

	public GatewayProcess(String... secret) throws Exception {
		this(0, path -> true, secret);
	}

	/** Starts the gateway with a systemClassLevel and only the entries of this JVM's classpath that keep accepts. */
	public GatewayProcess(int systemClassLevel, Predicate<String> keep, String... secret) throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		log = File.createTempFile("gateway", ".log");
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.system.class.loader=com.selberix.gateway.GatewayClassLoader", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-Dfile.encoding=ISO-8859-1",
				"-cp", Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).filter(keep).collect(Collectors.joining(File.pathSeparator)),
				"com.selberix.gateway.JavaGateway", String.valueOf(port), log.getPath(), String.valueOf(systemClassLevel), "127.0.0.1"));
		command.addAll(Arrays.asList(secret));
		process = new ProcessBuilder(command).inheritIO().start();
	}

	/** Connects once the gateway listens. */
	public DatabaseServer connect(String secret) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				return new DatabaseServer("127.0.0.1", port, secret);
			} catch (java.net.ConnectException e) {
				if (tries == 100 || !process.isAlive()) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Connects and sends CONNECT with a UTF-8 server, the given classpath and output capture on. */
	public DatabaseServer connected(String... classPath) throws Exception {
		DatabaseServer server = connect(null);
		List<Object> values = new ArrayList<Object>(Arrays.asList(1, 1, "UTF-8", "42", "", classPath.length));
		values.addAll(Arrays.asList(classPath));
		values.addAll(Arrays.asList(false, false, 7));
		server.call(JavaGateway.MESSAGE_CONNECT, 0, values.toArray());
		return server;
	}

	public void close() {
		process.destroy();
	}
}
