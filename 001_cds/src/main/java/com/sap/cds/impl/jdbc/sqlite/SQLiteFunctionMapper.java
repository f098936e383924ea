/*
 * Translates CQN function calls to SQLite SQL, renaming substring to substr and passing every
 * other function to the generic mapper.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.ql.cqn.CqnFunc;

import java.util.Locale;

public class SQLiteFunctionMapper extends TokenToSQLTransformer.FunctionMapper {

	@Override
	public String toSql(TokenToSQLTransformer toSQL, CqnFunc cqnFunc) {
		// Lower-casing with a fixed locale lets SUBSTRING and Substring reach the same case.
		String func = cqnFunc.func().toLowerCase(Locale.US);
		switch (func) {
		case "substring":
			// map 'substring' to SQLite's 'substr'
			cqnFunc = func("substr", cqnFunc.args());
			return genericFuncToSql(toSQL, cqnFunc);
		default:
			return super.toSql(toSQL, cqnFunc);
		}
	}

}
