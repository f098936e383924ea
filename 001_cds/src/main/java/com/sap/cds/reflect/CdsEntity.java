/*
 * Describes an entity: its abstract, view and projection flags, optional defining query,
 * parameters, and named actions and functions. A visitor sees each element first and the entity
 * itself last.
 */
package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnSelect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsEntity extends CdsStructuredType {

	boolean isAbstract();
	
	boolean isView();
	
	boolean isProjection();
	
	Optional<CqnSelect> query();
	
	Stream<CdsParameter> params();
	
	Stream<CdsAction> actions();
	
	CdsAction getAction(String qualifiedName);
	
	Optional<CdsAction> findAction(String qualifiedName);
	
	Stream<CdsFunction> functions();
	
	CdsFunction getFunction(String qualifiedName);
	
	Optional<CdsFunction> findFunction(String qualifiedName);
	
	@Override
	default void accept(CdsVisitor visitor) {
		elements().forEach(e -> e.accept(visitor));
		visitor.visit(this);
	}
}
