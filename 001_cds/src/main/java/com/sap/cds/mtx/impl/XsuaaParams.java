/*
 * Holds the XSUAA URL, client ID and client secret in final fields for ClientCredentialJwtReader,
 * which rejects a null URL or client ID and sends a null secret as empty.
 */
package com.sap.cds.mtx.impl;

/**
 * Where and as which client tokens are fetched from XSUAA.
 */
public class XsuaaParams {
	private final String uaaUrl;
	private final String clientId;
	private final String clientSecret;

	public XsuaaParams(String uaaUrl, String clientId, String clientSecret) {
		this.uaaUrl = uaaUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getUaaUrl() {
		return uaaUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
}
