/*
 * A function's parameters and return type; accept hands the function itself to the visitor.
 */
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsFunction extends CdsDefinition {

	Stream<CdsParameter> parameters();

	CdsType getReturnType();

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
