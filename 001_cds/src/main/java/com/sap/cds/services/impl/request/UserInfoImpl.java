/*
 * Each getter forwards to the wrapped RequestUser on every call, so changes to that user show
 * through. Methods not overridden here keep the UserInfo defaults.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.RequestUser;

import java.util.Set;

/**
 * Adapts the user of a deprecated {@link com.sap.cds.services.runtime.Request}.
 */
@Deprecated
public class UserInfoImpl implements UserInfo {

	private final RequestUser requestUser;

	/**
	 * The user is not checked, so a null user fails at the first getter call.
	 */
	public UserInfoImpl(RequestUser requestUser) {
		this.requestUser = requestUser;
	}

	@Override
	public String getName() {
		return requestUser.getName();
	}

	@Override
	public String getTenant() {
		return requestUser.getTenant();
	}

	@Override
	public boolean isAuthenticated() {
		return requestUser.isAuthenticated();
	}

	@Override
	public Set<String> getRoles() {
		return requestUser.getRoles();
	}

}
