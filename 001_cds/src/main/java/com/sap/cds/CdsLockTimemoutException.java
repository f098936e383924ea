package com.sap.cds;

/**
 * A lock could not be acquired within the timeout.
 */
public class CdsLockTimemoutException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CdsLockTimemoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
