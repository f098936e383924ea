package com.sap.cds.reflect;

public interface CdsAnnotation<T> {

	/**
	 * The name without a leading "@".
	 */
	String getName();

	T getValue();
}
