package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

/**
 * A search term. Its token is the term as a string literal.
 */
public class SearchPredicate extends AbstractPredicate implements CqnSearchPredicate {

	private final String searchTerm;

	public SearchPredicate(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	@Override
	public String searchTerm() {
		return searchTerm;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(LiteralImpl.literal(searchTerm));
	}
}
