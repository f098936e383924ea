package com.sap.cds;

/**
 * A single row was expected, but the result has more than one.
 */
public class NonUniqueResultException extends CdsException {
	private static final long serialVersionUID = 1L;

	public NonUniqueResultException(String message) {
		super(message);
	}
}
