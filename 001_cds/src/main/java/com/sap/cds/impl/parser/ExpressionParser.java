/*
 * Static entry points that turn CQN expression JSON, given as text or Jackson nodes, into tokens,
 * expressions or predicates. Arrays are parsed token by token, and predicates from arrays go
 * through a new ExprParser on each call because that parser keeps per-parse state.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;

public class ExpressionParser {

	private ExpressionParser() {
	}

	public static CqnExpression parse(String cqnExpr) {
		// The document root is read as an array of tokens.
		final ArrayNode expr = CqnParser.getDocumentContext(cqnExpr).read("$");
		return ExpressionBuilder.create(parseTokens(expr)).build();
	}

	public static CqnExpression parse(JsonNode expr) {
		return ExpressionBuilder.create(TokenParser.parse(expr)).build();
	}

	public static CqnExpression parse(ArrayNode where) {
		if (where != null) {
			return ExpressionBuilder.create(parseTokens(where)).build();
		}
		return null;
	}

	public static CqnPredicate parsePredicate(String cqnExpr) {
		final ArrayNode expr = CqnParser.getDocumentContext(cqnExpr).read("$");
		return parsePredicate(expr);
	}

	public static List<CqnToken> parseTokens(String cqnExpr) {
		final ArrayNode expr = CqnParser.getDocumentContext(cqnExpr).read("$");
		return parseTokens(expr);
	}

	public static CqnPredicate parsePredicate(JsonNode expr) {
		if(expr == null) {
			return null;
		}
		// An array is a token sequence that needs the grammar, while a single node is one token
		// built directly as a predicate.
		if (expr.isArray()) {
			List<CqnToken> tokens = parseTokens((ArrayNode) expr);
			return new ExprParser().parse(tokens);
		} else {
			return ExpressionBuilder.create(TokenParser.parse(expr)).buildPredicate();
		}
	}

	public static List<CqnToken> parseTokens(ArrayNode arrayNode) {
		final List<CqnToken> tokens = Lists.newArrayList();
		if (arrayNode != null) {
			// A null array gives an empty list rather than an error.
			arrayNode.forEach(n -> tokens.add(TokenParser.parse(n)));
		}
		return tokens;
	}

}
