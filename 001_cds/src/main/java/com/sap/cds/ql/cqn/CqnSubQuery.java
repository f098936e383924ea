package com.sap.cds.ql.cqn;

/**
 * A select nested in a predicate.
 */
public interface CqnSubQuery extends CqnValue {

	CqnSelect query();

	/**
	 * The nested select is not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
