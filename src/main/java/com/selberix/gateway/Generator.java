package com.selberix.gateway;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Generates the server's proxy class text for a Java class, loads it into the server when the
 * server holds none or an older one, and does the same in turn for the classes that its public
 * methods take and return.
 */
class Generator {
	private JavaGateway gateway;

	Generator(JavaGateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * Generates a class and its dependencies. Classes already generated on this connection and
	 * excluded classes are skipped; system classes are generated as dependencies only when the
	 * gateway was started with a systemClassLevel above 0.
	 * 
	 * @param className
	 *            the Java name of the class
	 * @exception Throwable
	 *                the class or a dependency can't be loaded, or the server failed
	 */
	void generate(String className) throws Throwable {
		if (gateway.exclude(className)) {
			return;
		}
		Class cls = gateway.loadClass(className);
		String javaName = cls.getName();
		String cosName = TypeMap.getCacheClassName(javaName);

		if (gateway.alreadyGenerated.containsKey(javaName)) {
			return;
		}
		gateway.alreadyGenerated.put(javaName, cosName);

		String timestamp = gateway.upToDate(javaName, javaName.substring(javaName.lastIndexOf('.') + 1));
		if (timestamp != null) {
			gateway.loadCOSClass(javaName, cosName, classText(cls, cosName, timestamp));
		}

		for (String dependency : gateway.getDependencies(cls)) {
			if (JavaGateway.systemClassLevel > 0 || !isSystemClass(gateway.loadClass(dependency))) {
				generate(dependency);
			}
		}
	}

	/** A class of the Java runtime (java., javax., org.w3c. and the like), not of the classpath. */
	private static boolean isSystemClass(Class cls) {
		ClassLoader loader = cls.getClassLoader();
		return loader == null || loader == ClassLoader.getPlatformClassLoader();
	}

	/**
	 * The class text: a Class block with the timestamp, then a line for each public constructor,
	 * method and field accessor.
	 */
	private static String classText(Class cls, String cosName, String timestamp) {
		StringBuilder text = new StringBuilder();
		text.append("Class ").append(cosName).append(" [ JavaClass = ").append(cls.getName()).append(" ]\n{\n");
		text.append("Parameter TIMESTAMP = \"").append(timestamp).append("\";\n");

		Constructor[] constructors = cls.getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			member(text, "Constructor", constructors[i].getParameterTypes(), void.class, constructors[i]);
		}
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			member(text, methods[i].getName(), methods[i].getParameterTypes(), methods[i].getReturnType(), methods[i]);
		}
		Field[] fields = cls.getFields();
		for (int i = 0; i < fields.length; i++) {
			member(text, "get" + fields[i].getName(), new Class[0], fields[i].getType(), fields[i]);
			if (!Modifier.isFinal(fields[i].getModifiers())) {
				member(text, "set" + fields[i].getName(), new Class[] { fields[i].getType() }, void.class, fields[i]);
			}
		}
		return text.append("}\n").toString();
	}

	/** Appends one line: Constructor(...), Method name(...) As type, or ClassMethod for a static. */
	private static void member(StringBuilder text, String name, Class[] parameters, Class returnType, Member member) {
		if (!(member instanceof Constructor)) {
			text.append(Modifier.isStatic(member.getModifiers()) ? "ClassMethod " : "Method ");
		}
		text.append(name).append("(");
		for (int i = 0; i < parameters.length; i++) {
			text.append(i > 0 ? ", " : "").append("p").append(i + 1).append(" As ").append(type(parameters[i]));
		}
		text.append(")");
		if (returnType != void.class) {
			text.append(" As ").append(type(returnType));
		}
		text.append("\n");
	}

	/** The server's type for a Java type, and for an array the kind of list that the gateway sends. */
	private static String type(Class type) {
		if (type == byte[].class) {
			return "%GlobalBinaryStream";
		}
		if (type == char[].class) {
			return "%GlobalCharacterStream";
		}
		if (type.isArray()) {
			return TypeMap.isJavaDataType(type.getComponentType().getName()) ? "%ListOfDataTypes" : "%ListOfObjects";
		}
		return TypeMap.getCacheClassName(type.getName());
	}
}
