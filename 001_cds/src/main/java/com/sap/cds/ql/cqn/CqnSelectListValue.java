package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A value in a select list, with an optional alias.
 */
public interface CqnSelectListValue extends CqnSelectListItem {

	CqnValue value();

	Optional<String> alias();

	/**
	 * The alias if present, otherwise the name of the value, e.g. the last segment of a ref.
	 */
	String displayName();

	@Override
	default CqnToken token() {
		return value();
	}

	/**
	 * The value, then this item.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		visitor.visit(this);
	}

}
