package com.selberix.gateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps Java types to the server's data types and back.
 */
public class TypeMap {
	/** Java type name to the server's data type name; a primitive comes before its wrapper. */
	private static final Map<String, String> cacheTypes = new LinkedHashMap<String, String>();

	/** The server's data type name to the Java class that it stands for. */
	private static final Map<String, Class<?>> javaClasses = new HashMap<String, Class<?>>();

	static {
		put(int.class, "%Integer");
		put(Integer.class, "%Integer");
		put(long.class, "%BigInt");
		put(Long.class, "%BigInt");
		put(short.class, "%SmallInt");
		put(Short.class, "%SmallInt");
		put(double.class, "%Double");
		put(Double.class, "%Double");
		put(float.class, "%Float");
		put(Float.class, "%Float");
		put(boolean.class, "%Boolean");
		put(Boolean.class, "%Boolean");
		put(String.class, "%String");
		put(char.class, "%Char");
		put(byte.class, "%Binary");
		put(java.sql.Date.class, "%Date");
		put(java.sql.Time.class, "%Time");
		put(java.sql.Timestamp.class, "%TimeStamp");
	}

	private static void put(Class<?> javaClass, String cacheType) {
		cacheTypes.put(javaClass.getName(), cacheType);
		if (!javaClasses.containsKey(cacheType)) {
			javaClasses.put(cacheType, javaClass);
		}
	}

	public static Map<String, String> getCacheTypes() {
		return new HashMap<String, String>(cacheTypes);
	}

	/** Whether the gateway sends values of this Java type as data rather than as an object. */
	public static boolean isJavaDataType(String javaName) {
		return cacheTypes.containsKey(javaName);
	}

	/** The server's name for a Java type: its data type, else the Java name itself. */
	public static String getCacheClassName(String javaName) {
		String cacheType = cacheTypes.get(javaName);
		return cacheType == null ? javaName : cacheType;
	}

	/** The Java class of one of the server's data types, or null for any other name. */
	public static Class getJavaClass(String cacheType) {
		return javaClasses.get(cacheType);
	}

	/** The prefixes of class names that are never generated: the runtime's own internals. */
	public static List<String> getInitialExclusions() {
		List<String> exclusions = new ArrayList<String>();
		exclusions.add("sun.");
		exclusions.add("com.sun.");
		exclusions.add("jdk.");
		return exclusions;
	}
}
