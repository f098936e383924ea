package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAssociationType extends CdsType {

	CdsEntity getTarget();

	Cardinality getCardinality();

	boolean isComposition();

	/**
	 * The target's elements that a managed association refers to.
	 */
	Stream<CdsElement> keys();

	/**
	 * Present for an unmanaged association.
	 */
	Optional<CqnPredicate> onCondition();

	@Override
	default boolean isAssociation() {
		return true;
	}

	interface Cardinality {
		String getSourceMax();

		String getTargetMin();

		String getTargetMax();
	}
}
