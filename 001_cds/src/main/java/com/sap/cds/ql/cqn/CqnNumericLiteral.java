/*
 * A numeric literal whose value is a Number subtype, visited alone.
 */
package com.sap.cds.ql.cqn;

public interface CqnNumericLiteral<T extends Number> extends CqnLiteral<T> {

	@Override
	T value();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
