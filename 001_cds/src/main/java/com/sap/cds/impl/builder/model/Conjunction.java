package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds an AND of predicates. The predicate list is changed in place by the and(...) methods,
 * which return this instance and not a copy.
 */
public class Conjunction extends Connective {

	/**
	 * An always-true predicate (1 = 1). It is the identity for AND, so an empty conjunction
	 * renders as true.
	 */
	private static final CqnPredicate TRUE = LiteralImpl.literal(1).eq(1);

	public Conjunction(List<? extends CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.AND, predicates);
	}

	public Conjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.AND, p1, p2);
	}

	@Override
	public Predicate and(CqnPredicate andPred, CqnPredicate... morePreds) {
		this.predicates.add(andPred);
		return and(morePreds);
	}

	public Predicate and(CqnPredicate... preds) {
		this.predicates.addAll(Arrays.asList(preds));
		return this;
	}

	/**
	 * Null-tolerant combine: a null side yields the other side, and two nulls yield null. The
	 * and() collector uses this as its reducer.
	 */
	public static CqnPredicate and(CqnPredicate a, CqnPredicate b) {
		if (a == null || b == null)
			return a != null ? a : b;
		return new Conjunction(a, b);
	}

	/**
	 * Yields an empty Optional for an empty stream, and the single predicate itself for one
	 * element.
	 */
	public static Collector<CqnPredicate, ?, Optional<CqnPredicate>> and() {
		return Collectors.reducing(Conjunction::and);
	}

	/**
	 * Empty when both are absent, the present one when only one is.
	 */
	public static Optional<CqnPredicate> and(Optional<CqnPredicate> a, Optional<CqnPredicate> b) {
		return Optional.ofNullable(and(a.orElse(null), b.orElse(null)));
	}

	@Override
	protected Stream<CqnToken> identityTokens() {
		return TRUE.tokens();
	}

	/**
	 * An OR operand is parenthesized, as AND binds tighter.
	 */
	@Override
	protected Stream<CqnToken> operatorTokens(CqnPredicate pred) {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder().add(CqnPlainImpl.AND);
		if (pred instanceof CqnConnectivePredicate
				&& ((CqnConnectivePredicate) pred).operator() == CqnConnectivePredicate.Operator.OR) {
			return tokens.add(CqnPlainImpl.LPAREN).add(pred).add(CqnPlainImpl.RPAREN).stream();
		}
		return tokens.add(pred).stream();
	}
}
