/*
 * A CdsException subclass built from a message alone, with serial version 1.
 */
package com.sap.cds.reflect;

import com.sap.cds.CdsException;

public class CdsDefinitionNotFoundException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsDefinitionNotFoundException(String message) {
		super(message);
	}
}
