package com.sap.cds.ql.cqn;

/**
 * A boolean expression, e.g. a where clause or a filter.
 */
public interface CqnPredicate extends CqnExpression {

	/**
	 * The tokens first, then this predicate. Specific predicates traverse their operands instead.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		tokens().forEach(t -> t.accept(visitor));
		visitor.visit(this);
	}

}
