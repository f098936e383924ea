package com.sap.cds.services.utils;

/**
 * Handled CDS-specific OData query parameters
 */
public interface QueryParameters {
	
	/**
	 * Time period related query parameters
	 */
	public static final String VALID_FROM = "sap-valid-from";
	/**
	 * TemporalRangeUtils uses VALID_TO to choose end of day for date-only values, and every other
	 * name gets midnight.
	 */
	public static final String VALID_TO = "sap-valid-to";
	public static final String VALID_AT = "sap-valid-at";

	/**
	 * Used for locale related query parameter
	 */
	public static final String SAP_LANGUAGE="sap-language";
}
