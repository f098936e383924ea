package com.sap.cds.services.runtime;

import com.sap.cds.reflect.CdsModel;

/**
 * Registering a provider hands it the previously registered one via setPrevious, which the default
 * ignores.
 */
public interface CdsModelProvider {
    
    /**
     * set by the default runtime configurer.
     * 
     * @param prevProvider the previously registered provider
     */
    default void setPrevious(CdsModelProvider prevProvider) {
    }
    
    /**
     * @param name The name of the model.
     * @return The model. Returns <code>null</code> if no model is available.
     */
    CdsModel get(String name);
    
}
