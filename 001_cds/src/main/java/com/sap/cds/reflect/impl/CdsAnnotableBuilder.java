package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the builders of annotated definitions, elements and parameters.
 */
public abstract class CdsAnnotableBuilder<T> {

	private static final String IGNORE = "cds.ignore";

	protected final List<CdsAnnotation<?>> annotations;

	protected CdsAnnotableBuilder(List<CdsAnnotation<?>> annotations) {
		this.annotations = new ArrayList<>(annotations);
	}

	public CdsAnnotableBuilder<T> annotation(CdsAnnotation<?> annotation) {
		annotations.add(annotation);
		return this;
	}

	/**
	 * Whatever is annotated with @cds.ignore: true is left out of the built model.
	 */
	public boolean toBeIgnored(String qualifiedPath) {
		return annotations.stream().anyMatch(a -> IGNORE.equals(a.getName()) && Boolean.TRUE.equals(a.getValue()));
	}

	public T build() {
		throw new UnsupportedOperationException();
	}
}
