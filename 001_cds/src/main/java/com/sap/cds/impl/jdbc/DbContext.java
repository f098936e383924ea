/*
 * Bundles the database-specific components the SQL layer asks for: table naming, function mapping,
 * statement extras, exception classification and capabilities, plus the DbType they belong to.
 */
package com.sap.cds.impl.jdbc;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.impl.sql.TokenToSQLTransformer;

public interface DbContext {

	DbType getDbType();

	TableNameResolver getTableResolver();

	TokenToSQLTransformer.FunctionMapper getFunctionMapper();

	StatementResolver getStatementResolver();

	ExceptionAnalyzer getExceptionAnalyzer();

	CdsDataStoreConnector.Capabilities getCapabilities();

}
