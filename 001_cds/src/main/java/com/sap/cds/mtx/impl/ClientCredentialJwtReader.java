/*
 * Fetches an OAuth client-credentials access token over HTTP from the configured UAA URL. readJwt
 * checks the parameters, builds a Basic-authenticated form POST, sends it with the shared
 * HttpClient and returns the access_token field of the JSON reply. Any failure becomes a
 * CdsCommunicationException, and each call fetches a new token without caching.
 */
package com.sap.cds.mtx.impl;

import com.sap.cds.CdsCommunicationException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Fetches client-credential tokens (JWT) from the token endpoint "/oauth/token" of XSUAA.
 */
public class ClientCredentialJwtReader {
	/**
	 * Shared by all instances; connections must open within 10 seconds, separate from the
	 * 30-second limit set on each request below.
	 */
	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final ObjectMapper mapper = new ObjectMapper();

	private final XsuaaParams params;

	public ClientCredentialJwtReader(XsuaaParams params) {
		this.params = params;
	}

	/**
	 * @return a new token of the client
	 * @throws CdsCommunicationException if no token could be fetched
	 */
	public String readJwt() throws CdsCommunicationException {
		if (params.getUaaUrl() == null || params.getClientId() == null) {
			throw new CdsCommunicationException("The XSUAA binding has no url or clientid");
		}
		// A null secret is replaced by an empty one so the credentials never contain the text
		// null.
		String secret = params.getClientSecret() == null ? "" : params.getClientSecret();
		String basic = Base64.getEncoder()
				.encodeToString((params.getClientId() + ":" + secret).getBytes(StandardCharsets.UTF_8));
		// Trailing slashes are stripped before the path is appended, so a base URL ending in one
		// or more slashes does not give //oauth/token.
		HttpRequest request = HttpRequest.newBuilder(URI.create(params.getUaaUrl().replaceAll("/+$", "") + "/oauth/token"))
				.timeout(Duration.ofSeconds(30)).header("Authorization", "Basic " + basic)
				.header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id="
						+ URLEncoder.encode(params.getClientId(), StandardCharsets.UTF_8)))
				.build();
		try {
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// Only 200 counts as success, so other 2xx codes are rejected too.
			if (response.statusCode() != 200) {
				throw new CdsCommunicationException("Token request to " + request.uri() + " failed with status " + response.statusCode());
			}
			JsonNode token = mapper.readTree(response.body()).get("access_token");
			// A missing or non-string access_token is rejected instead of being turned into text.
			if (token == null || !token.isTextual()) {
				throw new CdsCommunicationException("Token response of " + request.uri() + " has no access_token");
			}
			return token.asText();
		} catch (IOException e) {
			throw new CdsCommunicationException("Token request to " + request.uri() + " failed", e);
		} catch (InterruptedException e) {
			// Catching the exception cleared the interrupt flag; setting it again lets callers
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new CdsCommunicationException("Token request to " + request.uri() + " was interrupted", e);
		}
	}
}
