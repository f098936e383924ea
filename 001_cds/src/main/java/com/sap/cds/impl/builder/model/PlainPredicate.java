/*
 * Holds a fixed token sequence as a predicate. The sequence is the given expression tokens
 * followed by tokens built from the toString() of each extra argument, and it is set once at
 * construction.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class PlainPredicate extends AbstractPredicate {

	private final List<CqnToken> tokens = new ArrayList<>();

	private PlainPredicate(List<CqnToken> exp, Object... plain) {
		tokens.addAll(exp);
		// Extra arguments go through CqnTokenListBuilder as strings, and the builder's output is
		// appended after the expression tokens.
		if (plain.length > 0) {
			CqnTokenListBuilder builder = new CqnTokenListBuilder();
			Arrays.stream(plain)
				.map(Object::toString)
				.forEach(builder::add);
			builder.stream()
				.forEach(tokens::add);
		}
	}

	public static Predicate plain(CqnToken exp, Object... plain) {
		return new PlainPredicate(Collections.singletonList(exp), plain);
	}

	public static Predicate plain(List<CqnToken> tokens, Object... plain) {
		return new PlainPredicate(tokens, plain);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return tokens.stream();
	}

}
