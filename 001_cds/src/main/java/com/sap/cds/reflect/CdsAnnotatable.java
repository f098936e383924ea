/*
 * Exposes a definition's annotations as a stream or by name, plus a predicate factory that matches
 * definitions carrying a named annotation.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface CdsAnnotatable {

	Stream<CdsAnnotation<?>> annotations();

	<T> Optional<CdsAnnotation<T>> findAnnotation(String qualifiedName);

	static Predicate<CdsAnnotatable> byAnnotation(String qualifiedName) {
		return a -> a.findAnnotation(qualifiedName).isPresent();
	}
}
