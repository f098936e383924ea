/*
 * Abstract base for type builders: it adds two queries to the definition builder that each
 * subclass answers, whether the type is arrayed and whether it is structured.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsType;

import java.util.List;

public abstract class CdsTypeBuilder<T extends CdsType> extends CdsDefinitionBuilder<T>{

	public CdsTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		super(annotations, qualifiedName);
	}

	abstract boolean isArrayed();

	abstract boolean isStructured();
}
