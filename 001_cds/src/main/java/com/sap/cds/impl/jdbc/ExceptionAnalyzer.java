/*
 * Overridable per-database classification of SQL exceptions.
 */
package com.sap.cds.impl.jdbc;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;

public interface ExceptionAnalyzer {
	
	int SQL_ERROR_UNIQUE_VIOLATED = 301;
	String SQL_STATE_UNIQUE_VIOLATED = "23505";

	/**
	 * Matches either the vendor error code or the SQLState, so one check serves drivers that fill
	 * only one of them.
	 */
	default boolean isDuprec(SQLException ex) {
		return ex.getErrorCode() == SQL_ERROR_UNIQUE_VIOLATED || SQL_STATE_UNIQUE_VIOLATED.equals(ex.getSQLState());
	}

	default boolean isTimeoutException(SQLException ex) {
		return ex instanceof SQLTimeoutException;
	}
	
}
