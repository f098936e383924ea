package com.sap.cds.services.runtime;

import com.sap.cds.services.request.ParameterInfo;

/**
 * Same chaining as the other providers: setPrevious receives the one registered before, and the
 * default ignores it.
 */
public interface ParameterInfoProvider {
    
    /**
     * set by the default runtime configurer.
     * 
     * @param prevProvider the previously registered provider
     */
    default void setPrevious(ParameterInfoProvider prevProvider) {
    }
    
    /**
     * @return The parameter info. Returns <code>null</code> if no parameter info is available.
     */
    ParameterInfo get();
    
}
