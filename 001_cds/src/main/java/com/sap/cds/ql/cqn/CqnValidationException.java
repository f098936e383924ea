package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * A statement that does not fit the model.
 */
public class CqnValidationException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CqnValidationException(String message) {
		super(message);
	}
}
