package com.sap.cds.services.utils;

import java.util.Collections;
import java.util.List;

/**
 * Utilities for Lists
 */
public class ListUtils {

	private ListUtils() {
	}

	/**
	 * @return a list holding the single value, or an empty list for null
	 */
	public static <T> List<T> getList(T value) {
		return value == null ? Collections.emptyList() : Collections.singletonList(value);
	}

}
