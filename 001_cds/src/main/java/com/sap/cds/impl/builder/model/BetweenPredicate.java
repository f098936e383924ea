/*
 * Represents "value between low and high" as a predicate built only through the between factory.
 * Its tokens are value, the plain "between", low, AND and high, and AbstractPredicate writes that
 * flat sequence as its JSON array.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.stream.Stream;

/**
 * value between low and high, handled by visitors as a generic token predicate.
 */
public class BetweenPredicate extends AbstractPredicate {

	private final CqnValue value;
	private final CqnValue low;
	private final CqnValue high;

	private BetweenPredicate(CqnValue value, CqnValue low, CqnValue high) {
		this.value = value;
		this.low = low;
		this.high = high;
	}

	public static CqnPredicate between(CqnValue value, CqnValue low, CqnValue high) {
		return new BetweenPredicate(value, low, high);
	}

	@Override
	public Stream<CqnToken> tokens() {
		// For price between 10 and 20 the tokens are price, between, 10, and, 20, with the AND
		// plain separating the two bounds.
		return Stream.of(value, CqnPlainImpl.plain("between"), low, CqnPlainImpl.AND, high);
	}
}
