/*
 * Classifies SQLite SQL exceptions: only error code 19 is reported as a duplicate record.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.sap.cds.impl.jdbc.ExceptionAnalyzer;

import java.sql.SQLException;

public class SqliteExceptionAnalyzer implements ExceptionAnalyzer {

	@Override
	public boolean isDuprec(SQLException ex) {
        return ex.getErrorCode() == 19;
    }

}
