package com.sap.cds.transaction;

/**
 * The operation needs an active transaction, but there is none.
 */
public class TransactionRequiredException extends TransactionException {
	private static final long serialVersionUID = 1L;

	public TransactionRequiredException() {
		super("An active transaction is required");
	}

	public TransactionRequiredException(String message) {
		super(message);
	}
}
