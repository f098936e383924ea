/*
 * Describes an action by its parameters and optional return type; accept hands the action itself
 * to the visitor.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAction extends CdsDefinition {

	Stream<CdsParameter> parameters();

	Optional<CdsType> returnType();

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
