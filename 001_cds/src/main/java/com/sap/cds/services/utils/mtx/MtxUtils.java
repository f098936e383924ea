/*
 * Reads the multitenancy settings from the CDS properties to decide whether the sidecar and the
 * deployer are configured, and builds sidecar access from them. getSidecarAccess wraps a
 * client-credential JWT reader in an access object that may return the current user's claim
 * instead of a fetched token. The reader is built from the url, clientid and clientsecret
 * credentials of the first XSUAA binding. Cache settings become CacheParams in seconds, and a
 * helper adds the "Bearer " prefix to tokens.
 */
package com.sap.cds.services.utils.mtx;

import com.sap.cds.CdsCommunicationException;
import com.sap.cds.feature.auth.AuthenticatedUserClaimProvider;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.platform.ServiceBinding;
import com.sap.cds.mtx.impl.CacheParams;
import com.sap.cds.mtx.impl.ClientCredentialJwtAccess;
import com.sap.cds.mtx.impl.ClientCredentialJwtReader;
import com.sap.cds.mtx.impl.SidecarAccess;
import com.sap.cds.mtx.impl.XsuaaParams;
import com.sap.cds.services.utils.XsuaaUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MtxUtils {

	private static String getSidecarUrl() {
		// shortcut to determine if MTX adapter is active or not
		CdsProperties.MultiTenancy config = Properties.getCds().getMultiTenancy();
		return config.getSidecar().getUrl();
	}

	public static boolean dynamicDeployerEnabled() {
		// the dynamic deployer is active if its URL is configured
		return Properties.getCds().getMultiTenancy().getDeployer().getUrl() != null;
	}

	public static boolean mtxEnabled() {
		// A configured sidecar URL is the only switch; without it, getSidecarAccess and
		// createClientCredentialJwtReader both return null.
		return getSidecarUrl() != null;
	}

	public static SidecarAccess getSidecarAccess() {
		if (!mtxEnabled()) {
			return null;
		}

		// The reader passed here is null when no XSUAA binding exists, because
		// createClientCredentialJwtReader then returns null.
		return new SidecarAccess(getSidecarUrl(), new CustomClientCredentialJwtAccess(createClientCredentialJwtReader()));
	}

	public static ClientCredentialJwtReader createClientCredentialJwtReader() {
		if (!mtxEnabled()) {
			return null;
		}

		List<ServiceBinding> uaaBindings = XsuaaUtils.getXsuaaServiceBindings();
		if (!uaaBindings.isEmpty()) {
			// there should only ever be a single UAA record
			ServiceBinding uaaInstance = uaaBindings.get(0);
			return createClientCredentialJwtReader(
					(uaaUrl, clientId, clientSecret) -> new ClientCredentialJwtReader(new XsuaaParams(uaaUrl, clientId, clientSecret)),
					uaaInstance.getCredentials());
		}

		return null;
	}

	/**
	 * The creator callback lets callers build any product type from the same three credential
	 * values. A missing key reaches the creator as null, while a non-string value fails the cast
	 * with ClassCastException.
	 */
	public static <T> T createClientCredentialJwtReader(
			ClientCredentialJwtCreator<T> creator,
			Map<String, Object> credentials) {
		String uaaUrl = (String) credentials.get("url");
		String clientId = (String) credentials.get("clientid");
		String clientSecret = (String) credentials.get("clientsecret");

		return creator.createClientCredentialJwtProvider(uaaUrl, clientId, clientSecret);
	}

	public static CacheParams getCacheParams() {
		CdsProperties.MultiTenancy.Sidecar.Cache cache = Properties.getCds().getMultiTenancy().getSidecar().getCache();

		long maximumSize = cache.getMaxSize();
		long expirationDuration = cache.getExpirationTime();
		long refreshDuration = cache.getRefreshTime();
		// The expiration and refresh values are read as seconds, so an expiration time of 3600
		// means one hour.
		return new CacheParams(maximumSize, expirationDuration, TimeUnit.SECONDS, refreshDuration, TimeUnit.SECONDS);
	}

	private static class CustomClientCredentialJwtAccess extends ClientCredentialJwtAccess {
		public CustomClientCredentialJwtAccess(ClientCredentialJwtReader jwtReader) {
			super(jwtReader);
		}

		@Override
		public String getJwt() throws CdsCommunicationException {
			CdsProperties.MultiTenancy.Sidecar config = Properties.getCds().getMultiTenancy().getSidecar();
			// The claim is only used when both a user claim exists and token reuse is configured;
			// in every other case the client-credential token from the superclass is returned.
			if (AuthenticatedUserClaimProvider.INSTANCE.getUserClaim() != null &&
					config.getReuseToken()) {
				return AuthenticatedUserClaimProvider.INSTANCE.getUserClaim();
			}
			return super.getJwt();
		}
	}

	@FunctionalInterface
	public interface ClientCredentialJwtCreator<T> {
		T createClientCredentialJwtProvider(String uaaUrl, String clientId, String clientSecret);
	}

	private static final String BEARER_TOKEN_PREFIX = "Bearer ";
	public static String getBearerAuthorizationHeader(String jwt) {
		// "abc" becomes "Bearer abc", a token that already starts with "Bearer " is returned
		// unchanged, and null stays null.
		return jwt != null && !jwt.startsWith(BEARER_TOKEN_PREFIX) ? BEARER_TOKEN_PREFIX + jwt : jwt;
	}
}
