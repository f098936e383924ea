/*
 * Produces an SQLStatement and supplies a helper that puts comma tokens between the items of a
 * token stream.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.PreparedCqnStmt;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public interface SQLStatementBuilder {

	SQLStatement build();

	/**
	 * Puts "," tokens between the items, e.g. a , b , c.
	 */
	static Stream<String> commaSeparated(Stream<String> items) {
		return commaSeparated(items, Function.identity());
	}

	static <T> Stream<String> commaSeparated(Stream<T> items, Function<T, String> toSql) {
		// Each item becomes "," followed by the item, and skip(1) drops the leading comma, so a, b
		// gives , a , b and then a , b, while an empty stream stays empty.
		return items.flatMap(i -> Stream.of(",", toSql.apply(i))).skip(1);
	}

	/**
	 * SQL text with its parameters in binding order.
	 */
	public static class SQLStatement {
		private final String sql;
		private final List<PreparedCqnStmt.Parameter> params;

		public SQLStatement(String sql, List<PreparedCqnStmt.Parameter> params) {
			this.sql = sql;
			// The list is kept as given, so parameters still added through it show up in this
			// statement.
			this.params = params;
		}

		public String sql() {
			return sql;
		}

		public List<PreparedCqnStmt.Parameter> params() {
			return params;
		}

		@Override
		public String toString() {
			return sql;
		}
	}
}
