package com.sap.cds.impl;

import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.ql.cqn.CqnStatement;

/**
 * Translates CQN statements into SQL with parameters.
 */
public interface SQLDataSourceAdapter {

	SQLStatementBuilder.SQLStatement process(CqnStatement statement);

}
