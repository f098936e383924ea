package com.sap.cds.services;

public interface ErrorStatus {

	/**
	 * @return code an internal code
	 */
	int getCode();
	
	/**
	 * This API enables client code to specify an internal error code in addition to HTTP status code.
	 * @return description interpretable and trackable description of the error for clients 
	 */
	public default String getDescription() {
		// Without its own description, a status reports its numeric code as text, so callers
		// always get a non-null string.
		return String.valueOf(getCode());
	}
	
	/**
	 * @return httpStatus the HTTP status code to be used in case the application runs within an HTTP context
	 */
	int getHttpStatus();
}
