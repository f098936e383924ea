package com.sap.cds.ql.cqn;

/**
 * The source of a select: a ref, a select or a join.
 */
public interface CqnSource extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnStructuredTypeRef;
	}

	default CqnStructuredTypeRef asRef() {
		return (CqnStructuredTypeRef) this;
	}

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

}
