/*
 * Holds the qualified name shared by all built definitions, on top of the annotations kept by
 * CdsAnnotatableImpl. toString returns that qualified name, so printing a definition shows, e.g.,
 * my.Entity.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;

import java.util.Collection;

public abstract class CdsDefinitionImpl extends CdsAnnotatableImpl implements CdsDefinition {

    private final String qualifiedName;
    
    protected CdsDefinitionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName) {
        super(annotations);
        this.qualifiedName = qualifiedName;
    }
    
    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }
}
