package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * An AND or OR of predicates, kept in a mutable list.
 */
public abstract class Connective extends AbstractPredicate implements CqnConnectivePredicate {

	private final CqnConnectivePredicate.Operator operator;
	protected final List<CqnPredicate> predicates;

	protected Connective(CqnConnectivePredicate.Operator operator, List<? extends CqnPredicate> predicates) {
		this.operator = operator;
		this.predicates = new ArrayList<>(predicates);
	}

	protected Connective(CqnConnectivePredicate.Operator operator, CqnPredicate p1, CqnPredicate p2) {
		this(operator, Arrays.asList(p1, p2));
	}

	/**
	 * AND gives a Conjunction and OR a Disjunction.
	 */
	public static Predicate create(CqnConnectivePredicate.Operator operator,
			Iterable<? extends CqnPredicate> predicates) {
		List<CqnPredicate> list = new ArrayList<>();
		predicates.forEach(list::add);
		return operator == CqnConnectivePredicate.Operator.AND ? new Conjunction(list) : new Disjunction(list);
	}

	@Override
	public CqnConnectivePredicate.Operator operator() {
		return operator;
	}

	@Override
	public List<CqnPredicate> predicates() {
		return Collections.unmodifiableList(predicates);
	}

	/**
	 * Without predicates the identity tokens. Otherwise the operator tokens of every predicate,
	 * less the leading operator.
	 */
	@Override
	public Stream<CqnToken> tokens() {
		if (predicates.isEmpty()) {
			return identityTokens();
		}
		return Stream.concat(operatorTokens(predicates.get(0)).skip(1),
				predicates.stream().skip(1).flatMap(this::operatorTokens));
	}

	protected abstract Stream<CqnToken> identityTokens();

	/**
	 * The operator followed by the tokens of pred.
	 */
	protected abstract Stream<CqnToken> operatorTokens(CqnPredicate pred);
}
