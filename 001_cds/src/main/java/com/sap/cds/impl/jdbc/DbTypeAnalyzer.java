/*
 * Classifies a JDBC connection by substring checks on the database product name reported by the
 * driver, tested in a fixed order with OTHER as the fallback.
 */
package com.sap.cds.impl.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DbTypeAnalyzer {
	
	private DbTypeAnalyzer() {
		
	}

	public static DbType analyze(Connection conn) throws SQLException {
		DatabaseMetaData metaData = conn.getMetaData();
		String productName = metaData.getDatabaseProductName();
		// Matching is case-sensitive.
		if (productName.contains("SQLite")) {
			return DbType.SQLITE;
		} else if (productName.contains("HDB")) {
			return DbType.HANA;
		} else if (productName.contains("H2")) {
			return DbType.H2;
		} else if (productName.contains("PostgreSQL")) {
			return DbType.POSTGRES;
		} else {
			return DbType.OTHER;
		}
	}

}
