package com.sap.cds.transaction;

/**
 * The transaction was rolled back instead of committed.
 */
public class RollbackException extends TransactionException {
	private static final long serialVersionUID = 1L;

	public RollbackException(String message) {
		super(message);
	}

	public RollbackException(Throwable cause) {
		super(cause);
	}
}
