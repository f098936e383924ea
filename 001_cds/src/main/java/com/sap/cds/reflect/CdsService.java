/*
 * Describes a service by its abstract flag and its events, entities, functions and actions; accept
 * passes only the service, not its members, to the visitor.
 */
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsService extends CdsDefinition {

	boolean isAbstract();

	Stream<CdsEvent> events();

	Stream<CdsEntity> entities();

	Stream<CdsFunction> functions();

	Stream<CdsAction> actions();

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
