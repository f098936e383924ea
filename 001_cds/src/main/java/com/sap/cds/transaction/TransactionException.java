/*
 * Common base of RollbackException, SystemException and TransactionRequiredException, passing
 * message and cause straight to CdsException.
 */
package com.sap.cds.transaction;

import com.sap.cds.CdsException;

public class TransactionException extends CdsException {
	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransactionException(Throwable cause) {
		super(cause);
	}
}
