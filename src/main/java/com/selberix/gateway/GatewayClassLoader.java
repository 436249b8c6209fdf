package com.selberix.gateway;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader that the gateway needs on Java 9 and later, where the built-in one is
 * no URLClassLoader: start the JVM with -Djava.system.class.loader=com.selberix.gateway.GatewayClassLoader
 * and --add-opens java.base/java.net=ALL-UNNAMED. It reads java.class.path itself and skips the
 * built-in loader, so that it defines the gateway's classes, and the classes that
 * setAdditionalClassPath adds are found by their Class.forName.
 */
public class GatewayClassLoader extends URLClassLoader {
	static {
		ClassLoader.registerAsParallelCapable();
	}

	public GatewayClassLoader(ClassLoader parent) throws MalformedURLException {
		super(classPath(), parent.getParent());
	}

	private static URL[] classPath() throws MalformedURLException {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		return urls;
	}
}
