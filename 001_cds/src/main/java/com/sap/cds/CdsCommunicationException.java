/*
 * Remote-service failures surface as an unchecked CdsException, so callers need not declare them.
 */
package com.sap.cds;

/**
 * Communication with a remote service failed.
 */
public class CdsCommunicationException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CdsCommunicationException(String message) {
		super(message);
	}

	/**
	 * Keeps the lower-level failure reachable through getCause().
	 */
	public CdsCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
