/*
 * Holds the shared HANA database context, built once when the interface is initialized, with the
 * localized table name resolver, the lock-wait and locale statement resolver, the timeout analyzer
 * and full capabilities.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

public interface HanaContext {

	/**
	 * The default database context for the HANA target.
	 */
	final DbContext INSTANCE = DbContextImpl.create(DbType.HANA)
			.setTableNameResolver(new HanaTableNameResolver())
			.setStatementResolver(new HanaStatementResolver())
			.setExceptionAnalyzer(new HanaExceptionAnalyzer())
			.setCapabilities(CdsDataStoreConnector.Capabilities.ALL)
			.build();

}
