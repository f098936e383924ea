package com.sap.cds;

/**
 * A write violated a constraint of the data store, e.g. a unique key.
 */
public class ConstraintViolationException extends CdsException {
	private static final long serialVersionUID = 1L;

	public ConstraintViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
