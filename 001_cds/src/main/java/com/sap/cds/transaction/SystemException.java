package com.sap.cds.transaction;

/**
 * The transaction could not be handled because of an error of the underlying resource.
 */
public class SystemException extends TransactionException {
	private static final long serialVersionUID = 1L;

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
