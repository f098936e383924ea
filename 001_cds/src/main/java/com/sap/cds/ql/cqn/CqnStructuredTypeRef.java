package com.sap.cds.ql.cqn;

/**
 * A reference to an entity or structured type, e.g. the target of a statement.
 */
public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	/**
	 * Segment filters are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
