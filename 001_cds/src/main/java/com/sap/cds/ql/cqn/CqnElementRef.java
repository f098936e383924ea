package com.sap.cds.ql.cqn;

/**
 * A reference to an element, used as a value.
 */
public interface CqnElementRef extends CqnValue, CqnReference {

	/**
	 * The id of the last segment.
	 */
	String displayName();

	/**
	 * Segment filters are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
