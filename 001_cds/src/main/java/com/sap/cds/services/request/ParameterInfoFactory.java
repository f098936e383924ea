package com.sap.cds.services.request;

import com.sap.cds.Cds4jServiceLoader;

/**
 * Factory for {@link ParameterInfo} objects.
 */
public interface ParameterInfoFactory {

    /**
     * Singleton instance, loaded using Java's ServiceLoader mechanism
     */
    public static final ParameterInfoFactory INSTANCE = Cds4jServiceLoader.load(ParameterInfoFactory.class);

    /**
     * Creates a new modifiable parameter info, by copying values from an existing
     * parameter info
     * 
     * @param copyFrom the object to copy from
     * @return a parameter info of the same concrete type in modifiable form
     */
    public ModifiableParameterInfo create(ParameterInfo copyFrom);
}
