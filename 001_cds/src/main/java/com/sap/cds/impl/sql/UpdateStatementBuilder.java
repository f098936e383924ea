/*
 * Builds a parameterized UPDATE for the entity named by the first segment of the update's ref. The
 * SET clause assigns "?" to each element's column, and each element gets a data parameter. The
 * WHERE clause is rendered by a TokenToSQLTransformer that appends its own parameters to the same
 * list.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateStatementBuilder implements SQLStatementBuilder {

	private final CqnUpdate update;
	private final SqlMapping sqlMapping;
	private final String tableName;
	private final TokenToSQLTransformer toSQL;
	private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();
	private final CdsEntity entity;

	public UpdateStatementBuilder(Context context, CqnUpdate update) {
		this.update = update;
		entity = context.getCdsModel().getEntity(update.ref().firstSegment());
		this.sqlMapping = new SqlMapping(entity);
		this.tableName = sqlMapping.tableName();
		this.toSQL = new TokenToSQLTransformer(context, sqlMapping::columnRef, entity, tableName, params);
	}

	@Override
	public SQLStatement build() {
		// The data parameters are inserted at index 0 so they precede any WHERE parameters, just
		// as the SET placeholders precede the WHERE ones. An element not found on the entity gets
		// a null type.
		params.addAll(0, update.elements()
				.map(n -> {
					// Assumes the element has a simple type; as() is asked for a CdsSimpleType.
					CdsBaseType type = entity.findElement(n)
						.map(e -> e.getType().as(CdsSimpleType.class).getType())
						.orElse(null);
					return new PreparedCqnStmt.DataParam(n, type);
				}).collect(Collectors.toList()));

		Stream.Builder<String> builder = Stream.builder();
		builder.add("UPDATE");
		builder.add(tableName);
		builder.add("SET");
		// Each element becomes "column = ?", using the mapped column name.
		builder.add(SQLStatementBuilder.commaSeparated(
				update.elements().map(e -> sqlMapping.columnName(e) + " = ?")
			).collect(SpaceSeparatedCollector.joining()));

		// Without a where clause, no WHERE is emitted.
		update.where().ifPresent(w -> {
			builder.add("WHERE");
			SQLExpressionBuilder.create(toSQL, w).stream().forEach(builder::add);
		});
		String sql = builder.build().collect(SpaceSeparatedCollector.joining());
		return new SQLStatement(sql, params);
	}

}
