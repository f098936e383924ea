/*
 * Exception for malformed CQN, with an optional cause.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * Malformed CQN.
 */
public class CqnSyntaxException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CqnSyntaxException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as cause, so its stack trace is not lost.
	 */
	public CqnSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
