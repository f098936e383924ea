package com.sap.cds;

/**
 * The requested feature is not supported, e.g. by the data store.
 */
public class CdsUnsupportedException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CdsUnsupportedException(String message) {
		super(message);
	}
}
