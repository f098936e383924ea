/*
 * Turns a CQN delete into SQL DELETE text with its bound parameters. The constructor resolves the
 * entity from the ref's first segment and derives the table name and a token transformer that
 * writes into the shared params list. build then emits space-joined tokens and returns the SQL
 * together with that same list.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.reflect.CdsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class DeleteStatementBuilder implements SQLStatementBuilder {

	private final CqnDelete delete;
	private final String tableName;
	private final TokenToSQLTransformer toSQL;
	private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

	public DeleteStatementBuilder(Context context, CqnDelete delete) {
		this.delete = delete;
		CdsEntity entity = context.getCdsModel().getEntity(delete.ref().firstSegment());
		SqlMapping sqlMapping = new SqlMapping(entity);
		this.tableName = sqlMapping.tableName();
		// The transformer gets params itself, so parameters it adds while rendering the where
		// clause end up in the statement that build returns.
		this.toSQL = new TokenToSQLTransformer(context, sqlMapping::columnRef, entity, tableName, params);
	}

	@Override
	public SQLStatement build() {
		Stream.Builder<String> builder = Stream.builder();
		builder.add("DELETE");
		builder.add("FROM");
		builder.add(tableName);

		// Without a where clause, every row of the table is deleted.
		delete.where().ifPresent(w -> {
			builder.add("WHERE");
			SQLExpressionBuilder.create(toSQL, w).stream().forEach(builder::add);
		});
		// Tokens are joined with single spaces, e.g. DELETE FROM table WHERE followed by the
		// condition tokens.
		String sql = builder.build().collect(SpaceSeparatedCollector.joining());
		return new SQLStatement(sql, params);
	}

}
