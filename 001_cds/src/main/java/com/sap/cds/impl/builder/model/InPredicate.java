/*
 * Models value IN (v1, v2, ...). The factory fixes the tested value, in() appends candidate
 * values, and tokens() renders them as a parenthesised, comma-separated list.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXpr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class InPredicate<T> extends AbstractPredicate implements CqnInPredicate {

	private static final CqnPlain IN = CqnPlainImpl.plain("in");

	private final CqnValue value;
	private final List<CqnValue> in = new ArrayList<>();

	private InPredicate(CqnValue value) {
		this.value = value;
	}

	public static <T> InPredicate<T> val(CqnValue value) {
		return new InPredicate<>(value);
	}

	/**
	 * Each call appends to the list. An expression value throws UnsupportedOperationException, but
	 * values earlier in the same stream have already been added by then.
	 */
	public final InPredicate<T> in(Stream<? extends CqnValue> vs) {
		vs.forEach(v -> {
			if (v instanceof CqnXpr || v instanceof ArithmeticExpression)
				throw new UnsupportedOperationException("Expressions are not supported in IN predicate");
			in.add(v);
		});
		return this;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Collection<CqnValue> values() {
		return Collections.unmodifiableList(in);
	}

	@Override
	public Stream<CqnToken> tokens() {
	    // Each value is prefixed with a comma and the first token is skipped, which yields a , b
	    // rather than , a , b. With no values, the list renders as empty parentheses.
	    return new CqnTokenListBuilder()
	    	.add(value)
	    	.add(IN)
	    	.add(CqnPlainImpl.LPAREN)
	    	.addAll(in
	    		.stream()
	    		.flatMap(v -> Stream.of(CqnPlainImpl.COMMA, v))
	    		.skip(1))
	    	.add(CqnPlainImpl.RPAREN)
	    	.stream();
	}

}
