/*
 * Describes a type made of elements, and derives filtered streams from elements(): keys,
 * associations, compositions and the non-virtual elements.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsType {

	Stream<CdsElement> elements();

	Optional<CdsElement> findElement(String name);

	CdsElement getElement(String name);

	Optional<CdsElement> findAssociation(String name);

	CdsElement getAssociation(String name);

	default CdsEntity getTargetOf(String associationName) {
		// Casts the association's type to CdsAssociationType and returns its target entity.
		return getAssociation(associationName).getType().as(CdsAssociationType.class).getTarget();
	}

	default Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	default Stream<CdsElement> associations() {
		return elements().filter(e -> e.getType().isAssociation());
	}

	default Stream<CdsElement> compositions() {
		// Compositions are a subset of associations, so the isAssociation filter runs before the
		// cast.
		return associations().filter(e -> e.getType().as(CdsAssociationType.class).isComposition());
	}

	/**
	 * The elements that are not virtual.
	 */
	default Stream<CdsElement> concreteElements() {
		return elements().filter(e -> !e.isVirtual());
	}

	default Stream<CdsElement> concreteNonAssociationElements() {
		// Drops virtual elements, then associations; for example, elements id, name, a virtual
		// total and an association author yield id and name.
		return concreteElements().filter(e -> !e.getType().isAssociation());
	}
}
