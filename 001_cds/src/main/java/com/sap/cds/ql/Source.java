package com.sap.cds.ql;

/**
 * Something a statement can be built from. getType() gives the type that lambdas receive, whose
 * refs are unqualified.
 */
public interface Source<T> {

	T getType();
}
