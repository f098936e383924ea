package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * Predicates joined by AND or OR.
 */
public interface CqnConnectivePredicate extends CqnPredicate {

	Operator operator();

	List<CqnPredicate> predicates();

	/**
	 * Each predicate in order, then this connective.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		predicates().forEach(p -> p.accept(visitor));
		visitor.visit(this);
	}

	enum Operator {
		AND, OR
	}
}
