package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Base of the predicates. The JSON is the array of the flat tokens.
 */
public abstract class AbstractPredicate implements Predicate {

	@Override
	public Predicate and(CqnPredicate pred, CqnPredicate... morePreds) {
		return new Conjunction(this, pred).and(morePreds);
	}

	@Override
	public Predicate or(CqnPredicate pred, CqnPredicate... morePreds) {
		return new Disjunction(this, pred).or(morePreds);
	}

	@Override
	public Predicate not() {
		return Negation.not(this);
	}

	/**
	 * A single token is written as its own JSON, not as a one-element array, so a lone search
	 * term reads back as a value.
	 */
	@Override
	public String toJson() {
		List<CqnToken> tokens = tokens().collect(Collectors.toList());
		if (tokens.size() == 1) {
			return tokens.get(0).toJson();
		}
		return Jsonizer.json(tokens);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
