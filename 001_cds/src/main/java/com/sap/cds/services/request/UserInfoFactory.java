package com.sap.cds.services.request;

import com.sap.cds.Cds4jServiceLoader;

/**
 * Factory for {@link UserInfo} objects.
 */
public interface UserInfoFactory {

    /**
     * Singleton instance, loaded using Java's ServiceLoader mechanism
     */
    public static final UserInfoFactory INSTANCE = Cds4jServiceLoader.load(UserInfoFactory.class);

    /**
     * Creates a new modifiable user info, by copying values from an existing user
     * info
     * 
     * @param copyFrom the object to copy from
     * @return a user info of the same concrete type in modifiable form
     */
    public ModifiableUserInfo create(UserInfo copyFrom);
}
