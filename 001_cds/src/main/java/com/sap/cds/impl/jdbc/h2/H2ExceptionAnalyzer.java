/*
 * Classifies H2 SQL exceptions: only error code 50200 is reported as a timeout.
 */
package com.sap.cds.impl.jdbc.h2;

import com.sap.cds.impl.jdbc.ExceptionAnalyzer;

import java.sql.SQLException;

public class H2ExceptionAnalyzer implements ExceptionAnalyzer {

	@Override
	public boolean isTimeoutException(SQLException ex) {
		return ex.getErrorCode() == 50200;
	}

}
