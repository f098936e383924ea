package com.sap.cds.impl.jdbc.h2;

import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

/**
 * Holds one shared, prebuilt context for H2; only the exception analyzer is customized here.
 */
public interface H2Context {

	/**
	 * The default database context for the H2 target.
	 */
	final DbContext INSTANCE = DbContextImpl.create(DbType.H2)
			.setExceptionAnalyzer(new H2ExceptionAnalyzer())
			.build();

}
