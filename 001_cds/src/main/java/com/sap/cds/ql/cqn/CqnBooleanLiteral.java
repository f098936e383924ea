/*
 * A Boolean literal that a visitor visits as a single token.
 */
package com.sap.cds.ql.cqn;

public interface CqnBooleanLiteral extends CqnLiteral<Boolean> {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
