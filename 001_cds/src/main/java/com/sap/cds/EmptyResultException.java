package com.sap.cds;

/**
 * A single row was expected, but the result is empty.
 */
public class EmptyResultException extends CdsException {
	private static final long serialVersionUID = 1L;

	public EmptyResultException(String message) {
		super(message);
	}
}
