package com.sap.cds.reflect;

import java.util.function.Predicate;

public interface CdsDefinition extends CdsAnnotatable {

	/**
	 * Definitions without a qualified name of their own, such as associations, give null.
	 */
	default String getQualifiedName() {
		return null;
	}

	/**
	 * The part of the qualified name after the last dot.
	 */
	default String getName() {
		String qualifiedName = getQualifiedName();
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	/**
	 * The part of the qualified name before the last dot, or an empty string.
	 */
	default String getQualifier() {
		String qualifiedName = getQualifiedName();
		int lastDotPos = qualifiedName.lastIndexOf('.');
		return lastDotPos < 0 ? "" : qualifiedName.substring(0, lastDotPos);
	}

	void accept(CdsVisitor visitor);

	/**
	 * Matches definitions in the given namespace or one nested in it; a null or empty namespace
	 * matches all.
	 */
	static Predicate<CdsDefinition> byNamespace(String namespace) {
		if ((namespace == null) || namespace.isEmpty()) {
			return d -> true;
		}
		return d -> d.getQualifiedName().startsWith(namespace + '.');
	}
}
