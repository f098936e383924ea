package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * Nested rows of an association, loaded per row of the result.
 */
public interface CqnExpand extends CqnSelectList {

	List<CqnSortSpecification> orderBy();

	Optional<CqnLimit> limit();

	/**
	 * Ref, items and order are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
