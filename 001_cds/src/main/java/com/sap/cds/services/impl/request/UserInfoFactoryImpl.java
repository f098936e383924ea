/*
 * Two shared constant users serve as defaults, and the factory also creates modifiable copies of a
 * given user. Each constant differs from the UserInfo defaults only in the methods it overrides.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.request.UserInfoFactory;

public class UserInfoFactoryImpl implements UserInfoFactory {

	/**
	 * Only the name and the authentication flag are fixed here; every other method keeps the
	 * UserInfo interface default.
	 */
	private static final UserInfo ANONYMOUS = new UserInfo() {
		@Override
		public String getName() {
			return "anonymous";
		}

		@Override
		public boolean isAuthenticated() {
			return false;
		}
	};

	private static final UserInfo PRIVILEGED = new UserInfo() {
		@Override
		public String getName() {
			return "privileged";
		}

		@Override
		public boolean isAuthenticated() {
			return true;
		}

		// Only this user overrides isPrivileged; the anonymous user keeps the interface default.
		@Override
		public boolean isPrivileged() {
			return true;
		}
	};

	public static UserInfo anonymousUserInfo() {
		return ANONYMOUS;
	}

	public static UserInfo privilegedUserInfo() {
		return PRIVILEGED;
	}

	/**
	 * Without a user to copy from, the copy starts from the anonymous user.
	 */
	@Override
	public ModifiableUserInfo create(UserInfo copyFrom) {
		return new ModifiableUserInfoImpl(copyFrom != null ? copyFrom : ANONYMOUS);
	}

}
