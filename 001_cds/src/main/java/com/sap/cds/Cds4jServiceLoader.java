package com.sap.cds;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the implementation of an interface through the {@link ServiceLoader} mechanism, i.e. a
 * META-INF/services file named after the interface.
 */
public final class Cds4jServiceLoader {

	private Cds4jServiceLoader() {
	}

	/**
	 * Each call creates a new instance of the first registered implementation.
	 */
	public static <T> T load(Class<T> type) {
		Iterator<T> implementations = ServiceLoader.load(type, type.getClassLoader()).iterator();
		if (!implementations.hasNext()) {
			throw new CdsException("No implementation of " + type.getName() + " is registered");
		}
		return implementations.next();
	}
}
