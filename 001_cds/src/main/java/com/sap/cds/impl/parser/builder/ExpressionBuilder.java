/*
 * Collects CQN tokens in call order and turns them into an expression, an xpr value node or a
 * predicate. The static factories seed the token list and fix whether build wraps the result in a
 * node: create gives a plain expression, xpr gives a typed node. The fluent methods append one
 * token each to the same list. Every build or buildPredicate call copies the list, so tokens added
 * later do not change results already built.
 */
package com.sap.cds.impl.parser.builder;

import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.ExprParser;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnXpr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExpressionBuilder<T> {
	
	/**
	 * Tokens in the order they were added; the methods below always append at the end, so call
	 * order is expression order.
	 */
	private final List<CqnToken> tokens = new ArrayList<CqnToken>();
	/**
	 * True only for the xpr factories; build then wraps the expression in a CqnXprImpl carrying
	 * the CDS type.
	 */
	private final boolean asNode;

	public static ExpressionBuilder<CqnExpression> create(Iterable<CqnToken> tokens) {
		return new ExpressionBuilder<CqnExpression>(tokens, false);
	}

	public static ExpressionBuilder<CqnExpression> create(Stream<CqnToken> tokens) {
		return new ExpressionBuilder<CqnExpression>(tokens.collect(Collectors.toList()), false);
	}

	public static ExpressionBuilder<CqnExpression> create(CqnToken... tokens) {
		return new ExpressionBuilder<CqnExpression>(Lists.newArrayList(tokens), false);
	}
	
	public static ExpressionBuilder<CqnXpr> xpr(CqnToken... tokens) {
		return new ExpressionBuilder<CqnXpr>(Lists.newArrayList(tokens), true);
	}

	public static ExpressionBuilder<CqnXpr> xpr(Iterable<CqnToken> tokens) {
		return new ExpressionBuilder<CqnXpr>(tokens, true);
	}

	public static ExpressionBuilder<CqnXpr> xpr(Stream<CqnToken> tokens) {
		return new ExpressionBuilder<CqnXpr>(tokens.collect(Collectors.toList()), true);
	}

	/**
	 * Copies each token of the iterable once; a null iterable fails in the loop with a
	 * NullPointerException.
	 */
	private ExpressionBuilder(Iterable<CqnToken> where, boolean asNode) {
		this.asNode = asNode;
		tokens.clear();
		for (CqnToken token : where) {
			tokens.add(token);
		}
	}

	/**
	 * The path string is turned into a reference by ElementRefImpl.parse.
	 */
	public ExpressionBuilder<T> ref(String path) {
		tokens.add(ElementRefImpl.parse(path));
		return this;
	}

	public ExpressionBuilder<T> ref(CqnElementRef ref) {
		tokens.add(ref);
		return this;
	}

	public ExpressionBuilder<T> val(boolean value) {
		tokens.add(new CqnBoolLiteral(value));
		return this;
	}

	/**
	 * Any Number subtype is accepted and kept with its own type parameter.
	 */
	public <N extends Number> ExpressionBuilder<T> val(N value) {
		tokens.add(new CqnNumLiteral<N>(value));
		return this;
	}

	public ExpressionBuilder<T> val(String value) {
		tokens.add(new CqnStrLiteral(value));
		return this;
	}

	/**
	 * Raw text token, the same kind as the CqnPlainImpl constants for keywords and punctuation.
	 */
	public ExpressionBuilder<T> plain(String plain) {
		tokens.add(CqnPlainImpl.plain(plain));
		return this;
	}

	public ExpressionBuilder<T> param(String param) {
		tokens.add(CqnParam.param(param));
		return this;
	}

	public ExpressionBuilder<T> token(CqnToken token) {
		tokens.add(token);
		return this;
	}

	public T build() {
		return build(null);
	}

	/**
	 * The cast to T is unchecked: create factories expect a CqnExpression, which CqnExpressionImpl
	 * is, and xpr factories expect a CqnXpr, which CqnXprImpl is. cdsType is only used in the node
	 * case.
	 */
	public T build(String cdsType) {
		CqnExpressionImpl xpr = new CqnExpressionImpl(tokens);
		if (asNode) {
			return (T) new CqnXprImpl<T>(xpr).type(cdsType);
		}

		return (T) xpr;
	}

	/**
	 * Keeps the tokens as a flat sequence without parsing them; parsePredicate instead passes them
	 * to ExprParser.
	 */
	public CqnPredicate buildPredicate() {
		return new CqnPredicateImpl(tokens);
	}

	public CqnPredicate parsePredicate() {
		return new ExprParser().parse(tokens);
	}

	private static class CqnExpressionImpl extends AbstractJSONizable implements CqnExpression {

		private final List<CqnToken> tokens = new ArrayList<CqnToken>();

		/**
		 * Copies the given list, so the builder can go on adding tokens; a null list gives an
		 * empty expression.
		 */
		public CqnExpressionImpl(List<CqnToken> tokens) {
			if(tokens != null) {
				this.tokens.addAll(tokens);
			}
		}
		@Override
		public Stream<CqnToken> tokens() {
			return tokens.stream();
		}
		
		@Override
		public String toJson() {
			// A single token is written as its own JSON rather than a one-element array; two or
			// more tokens are written as a JSON array.
			if(tokens.size() == 1) {
				return tokens.get(0).toJson();
			}
			return Jsonizer.json(tokens);
		}
	}
	
	/**
	 * Value node wrapping an expression; the CDS type passed to build is set through
	 * AbstractValue.type.
	 */
	private static class CqnXprImpl<T> extends AbstractValue<T> implements CqnXpr {

		private final CqnExpressionImpl xpr;

		public CqnXprImpl(CqnExpressionImpl xpr) {
			this.xpr = xpr;
		}
		
		@Override
		public Stream<CqnToken> tokens() {
			// Streams the wrapped expression's own token list, which is never changed after
			// construction.
			return xpr.tokens.stream();
		}

		@Override
		protected Jsonizer json() {
			List<CqnToken> tokens = tokens().collect(Collectors.toList());
			// With one token the node's JSON is that token's JSON object; with tokens a and b it
			// becomes {"xpr":[a,b]}.
			if(tokens.size() == 1) {
				return Jsonizer.object(tokens.get(0));
			}
			
			return Jsonizer.object("xpr", tokens);
		}
	}

	/**
	 * A predicate made only of the flat token list, with no parsing or structure check.
	 */
	private static class CqnPredicateImpl extends CqnExpressionImpl implements CqnPredicate {

		public CqnPredicateImpl(List<CqnToken> tokens) {
			super(tokens);
		}

	}
}
