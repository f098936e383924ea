/*
 * A CdsException subclass built from a message alone, with serial version 1.
 */
package com.sap.cds.reflect;

import com.sap.cds.CdsException;

public class CdsElementNotFoundException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsElementNotFoundException(String message) {
		super(message);
	}
}
