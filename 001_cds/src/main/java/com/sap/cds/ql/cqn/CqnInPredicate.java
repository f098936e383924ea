package com.sap.cds.ql.cqn;

import java.util.Collection;

/**
 * {@code value in (values)}
 */
public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	Collection<CqnValue> values();

	/**
	 * The value, each of the values, then this predicate.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}

}
