/*
 * A literal value with instanceof checks for its numeric, Boolean and string kinds.
 */
package com.sap.cds.ql.cqn;

/**
 * A literal value; it is never null.
 */
public interface CqnLiteral<T> extends CqnValue {

	T value();

	default boolean isNumeric() {
		return this instanceof CqnNumericLiteral;
	}

	default boolean isBoolean() {
		return this instanceof CqnBooleanLiteral;
	}

	default boolean isString() {
		return this instanceof CqnStringLiteral;
	}

	default CqnBooleanLiteral asBoolean() {
		// Throws ClassCastException unless isBoolean() is true.
		return (CqnBooleanLiteral) this;
	}

}
