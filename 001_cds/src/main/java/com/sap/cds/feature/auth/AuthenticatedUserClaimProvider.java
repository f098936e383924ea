package com.sap.cds.feature.auth;

import java.util.ServiceLoader;

/**
 * Provides the claim (the token) of the user authenticated for the current request.
 */
@FunctionalInterface
public interface AuthenticatedUserClaimProvider {

	/**
	 * The first implementation registered through ServiceLoader. Without one no user is
	 * authenticated.
	 */
	AuthenticatedUserClaimProvider INSTANCE = ServiceLoader
			.load(AuthenticatedUserClaimProvider.class, AuthenticatedUserClaimProvider.class.getClassLoader()).findFirst()
			.orElse(() -> null);

	/**
	 * @return the claim, or {@code null} if no user is authenticated
	 */
	String getUserClaim();
}
