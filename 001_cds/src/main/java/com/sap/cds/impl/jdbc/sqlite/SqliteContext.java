/*
 * Holds the shared SQLite database context, built once when the interface is initialized, with the
 * SQLite statement resolver, exception analyzer and function mapper, and capabilities that report
 * no lock support and keep the interface defaults otherwise.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

public interface SqliteContext {

	/**
	 * The default database context for the SQLite target.
	 */
	final DbContext INSTANCE = DbContextImpl.create(DbType.SQLITE)
			.setStatementResolver(new SqliteStatementResolver())
			.setExceptionAnalyzer(new SqliteExceptionAnalyzer())
			.setFunctionMapper(new SQLiteFunctionMapper())
			.setCapabilities(new CdsDataStoreConnector.Capabilities() {
				@Override
				public boolean supportsLock() {
					return false;
				}
			})
			.build();

}
