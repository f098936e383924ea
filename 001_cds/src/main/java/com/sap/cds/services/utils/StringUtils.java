package com.sap.cds.services.utils;

/**
 * Utilities for Strings
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @return the value, or null if it is null or empty
	 */
	public static String notEmpty(String value) {
		return isEmpty(value) ? null : value;
	}

	/**
	 * @return the array, or null if it is null or has no elements
	 */
	public static String[] notEmpty(String[] values) {
		return values == null || values.length == 0 ? null : values;
	}

	/**
	 * Strips the given character from both ends, e.g. trim("/a/b/", '/') is "a/b".
	 */
	public static String trim(String value, char c) {
		if (value == null) {
			return null;
		}
		int begin = 0;
		int end = value.length();
		while (begin < end && value.charAt(begin) == c) {
			++begin;
		}
		while (end > begin && value.charAt(end - 1) == c) {
			--end;
		}
		return value.substring(begin, end);
	}

}
