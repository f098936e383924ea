/*
 * Holds a left value, a comparison operator and a right value; pred is the general factory and eq
 * fixes the operator to EQ. tokens yields lhs, the operator as a plain, then rhs.
 * AbstractPredicate turns this into the JSON array, and connectives and CqnTokenListBuilder splice
 * it into their own flat lists.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.stream.Stream;

public class ComparisonPredicate extends AbstractPredicate implements CqnComparisonPredicate {

	private final CqnValue lhs;
	private final CqnComparisonPredicate.Operator op;
	private final CqnValue rhs;

	private ComparisonPredicate(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		this.lhs = lhs;
		this.op = op;
		this.rhs = rhs;
	}

	public static Predicate pred(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return new ComparisonPredicate(lhs, op, rhs);
	}

	public static Predicate eq(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, CqnComparisonPredicate.Operator.EQ, rhs);
	}

	@Override
	public CqnValue left() {
		return lhs;
	}

	@Override
	public CqnComparisonPredicate.Operator operator() {
		return op;
	}

	@Override
	public CqnValue right() {
		return rhs;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// The operator's toString becomes the plain text, so that string is what the JSON and
		// every token reader see.
		return Stream.of(lhs, CqnPlainImpl.plain(op.toString()), rhs);
	}
}
