package com.sap.cds.reflect.impl;

import com.sap.cds.CdsException;

/**
 * A definition of the CSN that cannot be read.
 */
public class InvalidCsnException extends CdsException {

	private static final long serialVersionUID = 1L;

	public InvalidCsnException(String message) {
		super(message);
	}
}
