package com.selberix.gateway;

/** A class for the gateway to call in tests: one constructor, fields, and methods of each kind. */
public class Counter {
	public static int closed;
	public int value;
	public char letter = 'c';
	public byte small = 7;
	public Object link = new StringBuilder("linked");
	public Counter[] pair;

	public Counter(int start) {
		value = start;
	}

	public int add(int n) {
		return value += n;
	}

	public String describe(int n) {
		return "int " + n;
	}

	public String describe(String s) {
		return "string " + s;
	}

	public Counter next() {
		return new Counter(value + 1);
	}

	/** A new counter, then this one. */
	public Counter[] pair() {
		return pair = new Counter[] { new Counter(value + 1), this };
	}

	public static String greet(String who) {
		return "hello " + who;
	}

	public int[] doubled(int[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] *= 2;
		}
		return values;
	}

	public void print(String text) {
		System.out.println(text);
	}

	public void fail() {
		throw new IllegalStateException("failed on purpose");
	}

	public void close() {
		closed++;
	}

	public static int closed() {
		return closed;
	}

	/** A service for SERVICE_CALL: the bytes reversed. */
	public static class Reverser {
		public byte[] execute(byte[] in) {
			byte[] out = new byte[in.length];
			for (int i = 0; i < in.length; i++) {
				out[i] = in[in.length - 1 - i];
			}
			return out;
		}
	}
}
