package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Collects a flat token list: a predicate is added as its tokens, so SQL can be rendered token by
 * token.
 */
public class CqnTokenListBuilder {

	private final List<CqnToken> tokens = new ArrayList<>();

	public CqnTokenListBuilder add(CqnToken token) {
		if (token instanceof CqnPredicate) {
			((CqnPredicate) token).tokens().forEach(tokens::add);
		} else {
			tokens.add(token);
		}
		return this;
	}

	public CqnTokenListBuilder add(String plain) {
		return add(CqnPlainImpl.plain(plain));
	}

	public CqnTokenListBuilder addAll(Stream<? extends CqnToken> tokens) {
		tokens.forEach(this::add);
		return this;
	}

	public Stream<CqnToken> stream() {
		return tokens.stream();
	}
}
