/*
 * Parses leaf conditions for the inherited recursive-descent grammar: a token that already holds a
 * predicate, exists with a subquery, binary comparisons, is [not] null, between, in lists, and
 * otherwise a generic expression. Each form except the first two reads a value and then an
 * operator keyword and dispatches on that keyword case-insensitively.
 */
package com.sap.cds.impl.parser;

import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.EQ;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.GE;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.GT;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.IS;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.LE;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.LT;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.NE;

import com.sap.cds.impl.builder.model.BetweenPredicate;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExprParser extends AbstractCqnExpressionParser {

	/**
	 * <pre>
	 * predicate
	 *   :
	 *   (CqnPredicate)
	 *   value "=" value
	 *   value ">" value
	 *   value "<" value
	 *   value ">=" value
	 *   value "<=" value
	 *   value "<>" value
	 *   value "is" ["not"] "null"
	 *   value "between" value "and" value
	 *   value "in" "(" value { "," value } ")"
	 *   "exists" subquery
	 *   ;
	 *   </pre>
	 */
	@Override
	protected CqnPredicate predicate() {
		// Pre-built predicate tokens pass through unchanged, so nested conditions can be embedded
		// in the token list.
		if (isPredicate()) {
			return getPredicate();
		}
		if (is("exists")) {
			return existsSubquery();
		}

		// Every other leaf starts with a value followed by a plain operator, and any other shape
		// raises a syntax error through get.
		final CqnValue value = getValue();
		final CqnPlain plain = getPlain();

		// For price >= 10 the tokens ref price, >=, val 10 give a GE comparison, and lower-casing
		// lets IS, In or BETWEEN match.
		switch (plain.plain().toLowerCase(Locale.US)) {
        case "=":
            return comparison(value, EQ);
        case ">":
            return comparison(value, GT);
        case "<":
            return comparison(value, LT);
        case ">=":
            return comparison(value, GE);
        case "<=":
            return comparison(value, LE);
        case "<>":
            return comparison(value, NE);
        case "is":
        	return isNull(value, IS);
        case "in":
            return in(value);
        case "between":
            return between(value);
        default:
        	// collect the remaining tokens of this predicate into a generic expression
        	final List<CqnToken> tokens = new ArrayList<>();
        	tokens.add(value);
        	tokens.add(plain);
        	// Stops before and, or or a closing parenthesis so the enclosing grammar can combine
        	// the result; for name like 'A%' and x = 1 only name like 'A%' is gathered.
        	while (hasNext() && !(peek("and") || peek("or") || peek(")"))) {
        		tokens.add(aheadToken);
        		nextToken();
        	}
        	return ExpressionBuilder.xpr(tokens.stream()).buildPredicate();
        }
	}

	private CqnPredicate existsSubquery() {
		final CqnSelect select = getSelect();
		return new ExistsSubQuery(select);
	}

	private CqnSelect getSelect() {
		// A subquery token is unwrapped to its select; otherwise the lookahead must itself be a
		// select.
		if (aheadToken instanceof CqnSubQuery) {
			CqnSelect select = ((CqnSubQuery) aheadToken).query();
			nextToken();
			return select;
		} else {
			return get(CqnSelect.class);
		}
	}

	private CqnPredicate isNull(CqnValue value, final Operator is) {
		boolean negate = false;
		// For x is not null this builds x IS null and then negates it.
		if (is("not")) {
			negate = true;
		}
		expect("null");
		Predicate pred = ComparisonPredicate.pred(value, IS, CqnNull.getInstance());
		if (negate) {
			pred = pred.not();
		}
		return pred;
	}

	private CqnPredicate between(final CqnValue value) {
		final CqnValue low = getValue();
		// between consumes its own and, so in x between 1 and 5 and y = 2 only the second and is
		// left for the boolean grammar.
		expect("and");
		final CqnValue high = getValue();
		return BetweenPredicate.between(value, low, high);
	}

	private CqnPredicate in(final CqnValue value) {
		expect("(");
		final List<CqnValue> vs = new ArrayList<>();
		vs.add(getValue());
		// For x in (1, 2, 3) the loop collects three values; an empty list is rejected because one
		// value is read before the loop.
		while (is(",")) {
			vs.add(getValue());
		}
		if (!is(")")) {
			throw new CqnSyntaxException("Missing closing parenthesis");
		}
		return InPredicate.val(value).in(vs.stream());
	}

	private CqnPredicate comparison(final CqnValue lhs, final Operator op) {
		return ComparisonPredicate.pred(lhs, op, getValue());
	}

}
