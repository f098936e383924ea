package com.sap.cds.services.impl.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reflection utilities for generic types.
 */
public class ReflectionUtils {

	private ReflectionUtils() {
	}

	public static boolean isParameterizedType(Type type) {
		return type instanceof ParameterizedType;
	}

	/**
	 * @throws IllegalArgumentException if the type is not parameterized
	 */
	public static ParameterizedType getParameterizedType(Type type) {
		if (!isParameterizedType(type)) {
			throw new IllegalArgumentException("Type '" + type.getTypeName() + "' is not parameterized");
		}
		return (ParameterizedType) type;
	}

	/**
	 * Returns the class of a class or the raw class of a parameterized type. Any other type is
	 * loaded by its name.
	 */
	public static Class<?> getClassForType(Type type) throws ClassNotFoundException {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return getClassForType(((ParameterizedType) type).getRawType());
		}
		return Class.forName(type.getTypeName());
	}

}
