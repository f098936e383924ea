/*
 * Stores annotations in a map keyed by name and answers lookups with or without a leading "@",
 * because both the factory and findAnnotation strip it. A later annotation with the same name
 * replaces an earlier one, and annotations() streams them in the map's unspecified order.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public abstract class CdsAnnotatableImpl implements CdsAnnotatable {

	private final Map<String, CdsAnnotation<?>> annotations = new HashMap<>();

	protected CdsAnnotatableImpl(Collection<CdsAnnotation<?>> annotations) {
		annotations.forEach((a) -> {
			this.annotations.put(a.getName(), a);
		});
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return annotations.values().stream();
	}

	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String qualifiedName) {
		// The cast is unchecked, so T is whatever the caller names. A lookup for "@title" or
		// "title" hits the same entry.
		return Optional.ofNullable((CdsAnnotation<T>) annotations.get(removeAt(qualifiedName)));
	}
	
	private static String removeAt(String qualifiedName) {
		if (qualifiedName.startsWith("@")) {
			qualifiedName = qualifiedName.substring(1);
		}
		return qualifiedName;
	}

	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {
		private final String name;
		private final T value;

		private CdsAnnotationImpl(String name, T value) {
			this.name = name;
			this.value = value;
		}

		public static <T> CdsAnnotation<T> annotation(String name, T value) {
			return new CdsAnnotationImpl<>(removeAt(name), value);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}

	}

}
