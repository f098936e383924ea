/*
 * Describes an event by its elements, which can be listed, looked up optionally by name, or
 * fetched directly by name.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsEvent extends CdsDefinition {

	Stream<CdsElement> elements();

	Optional<CdsElement> findElement(String name);

	CdsElement getElement(String name);

	/**
	 * Elements are visited before the event itself.
	 */
	@Override
	default void accept(CdsVisitor visitor) {
		elements().forEach(e -> e.accept(visitor));
		visitor.visit(this);
	}
}
