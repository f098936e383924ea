/*
 * An annotatable parameter with a name and a type.
 */
package com.sap.cds.reflect;

public interface CdsParameter extends CdsAnnotatable {

	String getName();

	CdsType getType();
}
