/*
 * Wraps a single predicate as its negation and renders the NOT keyword in front of the wrapped
 * predicate's tokens.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

public class Negation extends AbstractPredicate implements CqnNegation {

	private final CqnPredicate predicate;

	private Negation(CqnPredicate p) {
		this.predicate = p;
	}

	public static Predicate not (CqnPredicate p) {
	    return new Negation(p);
    }
	@Override
	public CqnPredicate predicate() {
		return predicate;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// AND/OR operands are parenthesised so that NOT covers the whole connective: NOT (a OR b)
		// rather than NOT a OR b. Any other predicate is simply prefixed.
		if (predicate instanceof CqnConnectivePredicate) {
			return new CqnTokenListBuilder()
				.add(CqnPlainImpl.NOT)
				.add(CqnPlainImpl.LPAREN)
				.add(predicate)
				.add(CqnPlainImpl.RPAREN)
				.stream();
		}
		return new CqnTokenListBuilder()
			.add(CqnPlainImpl.NOT)
			.add(predicate)
			.stream();
	}
}
