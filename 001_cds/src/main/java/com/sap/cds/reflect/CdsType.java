/*
 * Base of all model types: every kind test defaults to false, and subtypes override the ones that
 * apply to them.
 */
package com.sap.cds.reflect;

public interface CdsType extends CdsDefinition {

	@SuppressWarnings("unchecked")
	default <T extends CdsType> T as(Class<T> type) {
		// An unchecked cast with no test; a wrong class fails only where the caller uses the
		// result as that class.
		return (T) this;
	}

	default boolean isAssociation() {
		return false;
	}

	default boolean isSimple() {
		return false;
	}

	default boolean isSimpleType(CdsBaseType type) {
		return false;
	}

	default boolean isEnum() {
		return false;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
