package com.sap.cds.mtx.impl;

import com.sap.cds.CdsCommunicationException;
import com.sap.cds.services.utils.mtx.MtxUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Client of the MTX sidecar, authenticated with the token of a {@link ClientCredentialJwtAccess}.
 */
public class SidecarAccess {
	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private final String sidecarUrl;
	private final ClientCredentialJwtAccess jwtAccess;

	public SidecarAccess(String sidecarUrl, ClientCredentialJwtAccess jwtAccess) {
		this.sidecarUrl = sidecarUrl.replaceAll("/+$", "");
		this.jwtAccess = jwtAccess;
	}

	/**
	 * Reads a resource of the sidecar. Without a token the request is sent unauthenticated.
	 *
	 * @param path the path below the sidecar URL
	 * @return the response body
	 * @throws CdsCommunicationException if the request fails or the status is not 2xx
	 */
	public String get(String path) throws CdsCommunicationException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(sidecarUrl + (path.startsWith("/") ? path : "/" + path)))
				.timeout(Duration.ofSeconds(60)).GET();
		String authorization = MtxUtils.getBearerAuthorizationHeader(jwtAccess.getJwt());
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		HttpRequest httpRequest = request.build();
		try {
			HttpResponse<String> response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 != 2) {
				throw new CdsCommunicationException("Sidecar request " + httpRequest.uri() + " failed with status " + response.statusCode());
			}
			return response.body();
		} catch (IOException e) {
			throw new CdsCommunicationException("Sidecar request " + httpRequest.uri() + " failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CdsCommunicationException("Sidecar request " + httpRequest.uri() + " was interrupted", e);
		}
	}
}
