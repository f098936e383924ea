package com.sap.cds.feature.auth;

import com.sap.cds.CdsException;
import com.sap.cds.services.request.UserInfo;

import java.util.ServiceLoader;

/**
 * Extracts the user from the claim of {@link AuthenticatedUserClaimProvider}.
 */
@FunctionalInterface
public interface AuthenticatedUserInfoProvider {

	/**
	 * The first implementation registered through ServiceLoader. Without one a claim can't be
	 * verified, so it is rejected.
	 */
	AuthenticatedUserInfoProvider INSTANCE = ServiceLoader
			.load(AuthenticatedUserInfoProvider.class, AuthenticatedUserInfoProvider.class.getClassLoader()).findFirst()
			.orElse(claim -> {
				throw new CdsException("No authentication feature is registered to verify the user claim");
			});

	/**
	 * @param claim the claim of the authenticated user
	 * @return the user
	 */
	UserInfo extract(String claim);
}
