/*
 * The null value, which a visitor visits as a single token.
 */
package com.sap.cds.ql.cqn;

/**
 * The null value.
 */
public interface CqnNullValue extends CqnValue {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
