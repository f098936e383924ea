package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;

import java.util.List;
import java.util.function.Predicate;

public abstract class CdsDefinitionBuilder<T extends CdsDefinition> extends CdsAnnotableBuilder<T> {

	protected final String qualifiedName;

	public CdsDefinitionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		super(annotations);
		this.qualifiedName = qualifiedName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Returns the part after the last dot. For example, "my.bookshop.Books" gives "Books". A name
	 * without a dot, or one ending in a dot, is returned whole.
	 */
	public String getName() {
		String qualifiedName = getQualifiedName();
		int lastDotPos = qualifiedName.lastIndexOf('.');
		if ((lastDotPos < 0) || (lastDotPos + 1 >= qualifiedName.length())) {
			return qualifiedName;
		}

		return qualifiedName.substring(lastDotPos + 1);
	}

	/**
	 * Creates a predicate to filter CDS definition builders by a given (optional) namespace. In case the namespace is
	 * empty or null, a predicate is returned that always returns true.
	 * 
	 * @param namespace The (optional) namespace
	 * @return A predicate to filter CDS definition builders by a given namespace
	 */
	static Predicate<CdsDefinitionBuilder<?>> byNamespace(String namespace) {
		if ((namespace == null) || namespace.isEmpty()) {
			return d -> true;
		}

		// The appended dot keeps namespace "my" from matching "myapp.Books". Definitions in nested
		// namespaces such as "my.sub.X" still match.
		return d -> d.getQualifiedName().startsWith(namespace + '.');
	}

	public abstract T build();
}
