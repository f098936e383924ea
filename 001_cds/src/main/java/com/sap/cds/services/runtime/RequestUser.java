package com.sap.cds.services.runtime;

import java.util.Collections;
import java.util.Set;

/**
 * The user of a {@link Request}.
 *
 * @deprecated use {@link com.sap.cds.services.request.UserInfo} instead
 */
@Deprecated
public interface RequestUser {

	String getName();

	boolean isAuthenticated();

	default String getTenant() {
		return null;
	}

	default Set<String> getRoles() {
		return Collections.emptySet();
	}

}
