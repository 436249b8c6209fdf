package com.selberix.gateway;

/** Compile-only skeleton; issue 3 writes the generator. */
class Generator {
	Generator(JavaGateway gateway) {
	}

	void generate(String className) throws Throwable {
	}
}
