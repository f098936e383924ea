package com.sap.cds.ql.cqn;

/**
 * A keyword or operator, e.g. "and", "=" or "(".
 */
public interface CqnPlain extends CqnValue {

	String plain();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
