/*
 * A type whose items all have the type that getItemsType returns.
 */
package com.sap.cds.reflect;

public interface CdsArrayedType extends CdsType {

	CdsType getItemsType();
}
