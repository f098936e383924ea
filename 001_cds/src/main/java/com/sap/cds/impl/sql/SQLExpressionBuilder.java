/*
 * Turns CQN tokens, taken either from an expression or from a given stream, into a lazy stream of
 * SQL snippets by mapping each token through a TokenToSQLTransformer.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.function.Function;
import java.util.stream.Stream;

public class SQLExpressionBuilder {
	private final Stream<CqnToken> tokens;
	private final Function<CqnToken, String> toSQL;

	public static SQLExpressionBuilder create(TokenToSQLTransformer toSQL, CqnExpression expression) {
		return new SQLExpressionBuilder(toSQL, expression.tokens());
	}

	public static SQLExpressionBuilder create(TokenToSQLTransformer toSQL, Stream<CqnToken> tokens) {
		return new SQLExpressionBuilder(toSQL, tokens);
	}

	private SQLExpressionBuilder(Function<CqnToken, String> toSQL, Stream<CqnToken> tokens) {
		this.toSQL = toSQL;
		this.tokens = tokens;
	}

	/**
	 * This consumes the stored token stream, so stream() works at most once per builder.
	 */
	public Stream<String> stream() {
		return tokens.map(toSQL);
	}
}
