/*
 * Describes an element by its type, declaring definition and flags; accept hands the element
 * itself to the visitor.
 */
package com.sap.cds.reflect;

public interface CdsElement extends CdsAnnotatable {

	String getName();

	<T extends CdsType> T getType();

	<T extends CdsDefinition> T getDeclaringType();

	boolean isKey();

	boolean isVirtual();

	boolean isUnique();

	boolean isNotNull();

	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
