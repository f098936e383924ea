package com.sap.cds.mtx.impl;

import com.sap.cds.CdsCommunicationException;

/**
 * Gives the token to access a service with.
 */
public class ClientCredentialJwtAccess {
	private final ClientCredentialJwtReader jwtReader;

	/**
	 * @param jwtReader the reader of client-credential tokens, {@code null} if there is no XSUAA
	 *        binding
	 */
	public ClientCredentialJwtAccess(ClientCredentialJwtReader jwtReader) {
		this.jwtReader = jwtReader;
	}

	/**
	 * @return a client-credential token, or {@code null} without a reader
	 * @throws CdsCommunicationException if no token could be fetched
	 */
	public String getJwt() throws CdsCommunicationException {
		return jwtReader == null ? null : jwtReader.readJwt();
	}
}
