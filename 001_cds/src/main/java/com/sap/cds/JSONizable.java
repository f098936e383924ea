package com.sap.cds;

/**
 * An object with a JSON representation.
 */
public interface JSONizable {

	String toJson();

}
