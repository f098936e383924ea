package com.sap.cds.ql.cqn;

/**
 * An item of an order by clause.
 */
public interface CqnSortSpecification extends CqnToken {

	CqnSelectListValue item();

	/**
	 * The direction, or null if none is set.
	 */
	Order order();

	/**
	 * The item is not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The names are the SQL keywords.
	 */
	enum Order {
		ASC, DESC
	}
}
