package com.sap.cds.services.runtime;

import com.sap.cds.services.request.UserInfo;

/**
 * Chained like the other providers: setPrevious gets the earlier one, and the default ignores it.
 */
public interface UserInfoProvider {
    
    /**
     * set by the default runtime configurer.
     * 
     * @param prevProvider the previously registered provider
     */
    default void setPrevious(UserInfoProvider prevProvider) {
    }
    
    /**
     * @return The user info. Returns <code>null</code> if no user info is available.
     */
    UserInfo get();
    
}
