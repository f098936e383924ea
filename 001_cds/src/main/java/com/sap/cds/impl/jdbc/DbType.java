/*
 * Database kinds the JDBC layer distinguishes; OTHER covers unrecognized products.
 */
package com.sap.cds.impl.jdbc;

public enum DbType {
	
	HANA, SQLITE, H2, OTHER, POSTGRES;

}
