/*
 * Builds a parameterized SQL INSERT for one entity from a CQN insert. The constructor resolves the
 * entity named by the reference's first segment and wraps it in a SqlMapping for table and column
 * names. build() emits one column, one "?" placeholder and one data parameter per inserted
 * element, all in the same element order.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InsertStatementBuilder implements SQLStatementBuilder {
	private final CqnInsert insert;
	private final SqlMapping sqlMapping;
	private final CdsEntity entity;

	public InsertStatementBuilder(Context context, CqnInsert insert) {
		this.insert = insert;

		CqnStructuredTypeRef ref = insert.ref();
		entity = context.getCdsModel().getEntity(ref.firstSegment());
		sqlMapping = new SqlMapping(entity);
	}

	@Override
	public SQLStatement build() {
		List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

		// there are no params in the Stmt
		params.addAll(0, insert.elements().map(n -> { 
			CdsBaseType type = entity.findElement(n)
					.map(e -> e.getType().as(CdsSimpleType.class).getType())
					.orElse(null);
			return new PreparedCqnStmt.DataParam(n, type); }).collect(Collectors.toList()));

		String tableName = sqlMapping.tableName();
		// insert.elements() is consumed three times, so it must return a fresh stream on each
		// call; because all three use the same order, elements ID and title give "INSERT INTO T
		// (ID, title) VALUES (?, ?)" with parameters ID then title.
		String columnsString = commaSeparated(insert.elements().map(sqlMapping::columnName));
		String ps = commaSeparated(insert.elements().map(c -> "?"));
		String sql = Stream
				.of("INSERT", "INTO", tableName,
						columnsString, "VALUES", ps)
				.collect(Collectors.joining(" "));

		return new SQLStatement(sql, params);
	}

	private static String commaSeparated(Stream<String> stream) {
		return "(" + stream.collect(Collectors.joining(", ")) + ")";
	}
}
