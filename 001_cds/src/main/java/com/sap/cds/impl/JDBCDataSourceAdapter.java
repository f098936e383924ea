/*
 * Turns a CQN statement into SQL text and parameters by picking the statement builder for select,
 * insert, update or delete; any other kind raises UnsupportedOperationException. Select, update
 * and delete results then get a collation clause appended when the database's statement resolver
 * returns one for the session locale, while insert SQL is returned as built.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.qat.QatTypeNode;
import com.sap.cds.impl.sql.DeleteStatementBuilder;
import com.sap.cds.impl.sql.InsertStatementBuilder;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.UpdateStatementBuilder;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

/**
 * Implementation for {@link SQLDataSourceAdapter} for JDBC data sources. It
 * translates CQN statements in SQL Phrases possibly with parameters which are
 * then used as a prepared statement by the {@link JDBCClient}.
 */
public class JDBCDataSourceAdapter implements SQLDataSourceAdapter {

	/**
	 * Created empty and shared by every instance; each top-level select builder receives it as its
	 * starting deque of type nodes.
	 */
	private static final ArrayDeque<QatTypeNode> ROOT = new ArrayDeque<>();
	private final Context context;

	public JDBCDataSourceAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Joins the clause to the SQL with a single space and keeps the parameter list unchanged; with
	 * no clause the same statement object comes back.
	 */
	private SQLStatementBuilder.SQLStatement appendCollation(SQLStatementBuilder.SQLStatement sqlStatement,
			CqnStatement statement) {
		Locale locale = context.getSessionContext().getLocale();
		Optional<String> collateClause = context.getDbContext().getStatementResolver().collateClause(statement,
				locale);
		if (collateClause.isPresent()) {
			String sql = String.join(" ", sqlStatement.sql(), collateClause.get());
			return new SQLStatementBuilder.SQLStatement(sql, sqlStatement.params());
		}
		return sqlStatement;
	}

	@Override
	public SQLStatementBuilder.SQLStatement process(CqnStatement statement) {
		if (statement.isSelect()) {
			CqnSelect select = statement.asSelect();
			return appendCollation(new SelectStatementBuilder(context, new ArrayList<>(), select, ROOT).build(), select);
		} else if (statement.isInsert()) {
			return new InsertStatementBuilder(context, statement.asInsert()).build();
		} else if (statement.isUpdate()) {
			return appendCollation(new UpdateStatementBuilder(context, statement.asUpdate()).build(),
					statement.asUpdate());
		} else if (statement.isDelete()) {
			return appendCollation(new DeleteStatementBuilder(context, statement.asDelete()).build(),
					statement.asDelete());
		} else {
			throw new UnsupportedOperationException("Unsupported statement type: " + statement);
		}
	}

}
