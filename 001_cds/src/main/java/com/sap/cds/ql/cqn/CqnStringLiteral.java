/*
 * A string literal token; traversal visits only the token itself.
 */
package com.sap.cds.ql.cqn;

public interface CqnStringLiteral extends CqnLiteral<String> {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
