package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsElement;

import java.util.Optional;

/**
 * An element ref of a select list with its element.
 */
public interface ResolvedRefItem {

	String displayName();

	CqnElementRef ref();

	CdsElement element();

	/**
	 * The item of the same name in the projection that defines the entity, if any.
	 */
	Optional<ResolvedRefItem> origin();

}
