/*
 * An enumeration type whose named enumerals each carry a value of type T.
 */
package com.sap.cds.reflect;

import java.util.Map;

public interface CdsEnumType<T> extends CdsSimpleType {

	Map<String, Enumeral<T>> enumerals();

	default boolean hasValue(Object value) {
		// True if any enumeral's value equals the argument; a null argument never matches.
		return enumerals().values().stream().anyMatch(e -> e.value().equals(value));
	}

	@Override
	default boolean isEnum() {
		return true;
	}

	interface Enumeral<T> extends CdsAnnotatable {
		String name();

		T value();
	}
}
