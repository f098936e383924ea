/*
 * Builds OR predicates over CQN predicates in two ways: by appending operands to one mutable
 * Disjunction, or by combining pairs through null-tolerant static helpers and a stream collector.
 * Token output comes from the Connective base, which this class supplies with an OR-plus-operand
 * token run and with the tokens of 1 = 0 as the OR identity.
 */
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

public class Disjunction extends Connective {

	/**
	 * 1 = 0 is always false, so adding it to an OR never changes the result.
	 */
	private static final CqnPredicate FALSE = LiteralImpl.literal(1).eq(0);

	public Disjunction(List<CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.OR, predicates);
	}

	public Disjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.OR, p1, p2);
	}

	/**
	 * Mutates this instance in place and returns it, so every holder of this Disjunction sees the
	 * added operands.
	 */
	@Override
	public Predicate or(CqnPredicate orPred, CqnPredicate... morePreds) {
		this.predicates.add(orPred);
		return or(morePreds);
	}

	public Predicate or(CqnPredicate... preds) {
		this.predicates.addAll(Arrays.asList(preds));
		return this;
	}

	/**
	 * A null side counts as absent: or(a, null) returns a, and two nulls give null.
	 */
	public static CqnPredicate or(CqnPredicate a, CqnPredicate b) {
		if (a == null || b == null)
			return a != null ? a : b;
		return new Disjunction(a, b);
	}

	/**
	 * An empty stream yields Optional.empty(). On a sequential stream, a, b, c fold pairwise to
	 * Disjunction(Disjunction(a, b), c).
	 */
	public static Collector<CqnPredicate, ?, Optional<CqnPredicate>> or() {
		return Collectors.reducing(Disjunction::or);
	}

	@Override
	protected Stream<CqnToken> identityTokens() {
		return FALSE.tokens();
	}

	@Override
	protected Stream<CqnToken> operatorTokens(CqnPredicate pred) {
		return new CqnTokenListBuilder()
			.add(CqnPlainImpl.OR)
			.add(pred)
			.stream();
	}
}
