package com.sap.cds.ql;

import com.sap.cds.CdsException;

/**
 * Signals an invalid data value, e.g. a value that cannot be converted or a missing key.
 */
public class CdsDataException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsDataException(String message) {
		super(message);
	}

	public CdsDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
