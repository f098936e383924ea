package com.sap.cds.ql.cqn;

public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

	/**
	 * The negated predicate, then this negation.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		predicate().accept(visitor);
		visitor.visit(this);
	}

}
