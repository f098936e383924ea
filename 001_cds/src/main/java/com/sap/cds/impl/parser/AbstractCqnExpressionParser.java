/*
 * Recursive-descent parser that turns a flat list of CQN tokens into a predicate tree, where or
 * binds loosest and not binds tightest. parse copies the tokens into a queue whose head is
 * aheadToken, and the grammar methods consume tokens through is, expect and get, each of which
 * advances with nextToken. Subclasses supply predicate() for leaf conditions. parse resets the
 * queue, the lookahead and the position, so one instance handles one parse at a time.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

abstract public class AbstractCqnExpressionParser {

	/**
	 * Current lookahead token, the head of the queue, or null once every token has been consumed.
	 */
	protected CqnToken aheadToken;

	/**
	 * Zero-based index of aheadToken in the original list, used in error messages; it does not
	 * move when the last token is consumed.
	 */
	protected int pos;

	private LinkedList<CqnToken> tokens;

	public CqnPredicate parse(Stream<CqnToken> tokens) {
		return parse(tokens.collect(Collectors.toList()));
	}

	public CqnPredicate parse(List<CqnToken> tokenList) {
		// Empty input yields null rather than a predicate.
		if (tokenList.isEmpty()) {
			return null;
		}
		this.tokens = new LinkedList<>(tokenList);
		this.aheadToken = tokens.getFirst();
		this.pos = 0;
		CqnPredicate expression = searchCondition();
		// Leftover tokens, such as a stray closing parenthesis, mean the input was not a single
		// condition.
		if (aheadToken != null) {
			throw unexpected();
		}
		return expression;
	}

	// booleanTerm | booleanTerm "or" searchCondition
	private CqnPredicate searchCondition() {
		CqnPredicate term = booleanTerm();
		// Right-recursive, so a or b or c becomes or(a, or(b, c)).
		if (is("or")) {
			CqnPredicate expr = searchCondition();
			return CQL.or(term, expr);
		}
		return term;
	}

	// booleanFactor | booleanFactor "and" booleanTerm
	private CqnPredicate booleanTerm() {
		CqnPredicate factor = booleanFactor();
		if (is("and")) {
			CqnPredicate term = booleanTerm();
			return CQL.and(factor, term);
		}
		return factor;
	}

	// booleanTest | "not" booleanTest
	private CqnPredicate booleanFactor() {
		if (is("not")) {
			// not applies to a single test, so not a and b parses as and(not a, b).
			return CQL.not(booleanTest());
		}
		return booleanTest();
	}

	// predicate | "(" searchCondition ")"
	private CqnPredicate booleanTest() {
		if (is("(")) {
			CqnPredicate expr = searchCondition();
			expect(")");
			return expr;
		}
		return predicate();
	}

	abstract protected CqnPredicate predicate();

	protected void nextToken() {
		tokens.pop();
		if (tokens.isEmpty()) {
			aheadToken = null;
		} else {
			aheadToken = tokens.getFirst();
			pos++;
		}
	}

	protected boolean hasNext() {
		return aheadToken != null;
	}

	protected CqnPredicate getPredicate() {
		return get(CqnPredicate.class);
	}

	protected CqnPlain getPlain() {
		return get(CqnPlain.class);
	}

	protected CqnValue getValue() {
		return get(CqnValue.class);
	}

	protected <T extends CqnToken> T get(Class<T> clazz) {
		if (null == aheadToken) {
			throw new CqnSyntaxException("Unexpected end of token stream.");
		}
		// Subtypes match too, so getValue accepts any CqnValue implementation.
		if (clazz.isAssignableFrom(aheadToken.getClass())) {
			@SuppressWarnings("unchecked")
			T value = (T) aheadToken;
			nextToken();
			return value;
		}
		throw unexpected();
	}

	/**
	 * The token is consumed only on a match, and keywords compare case-insensitively, so AND
	 * matches and.
	 */
	protected boolean is(String value) {
		if (peek(value)) {
			nextToken();
			return true;
		}
		return false;
	}

	protected boolean peek(String value) {
		// Only plain tokens can match keywords; values and predicates never do.
		return aheadToken instanceof CqnPlain && value.equalsIgnoreCase(((CqnPlain) aheadToken).plain());
	}

	protected boolean isPredicate() {
		return aheadToken instanceof CqnPredicate;
	}

	protected CqnSyntaxException unexpected() {
		final String msg = MessageFormat.format("Unexpected token at position {0}: {1}",
				pos, aheadToken.toJson());
		return new CqnSyntaxException(msg);
	}

	protected void expect(String expected) {
		if (!is(expected)) {
			throw expecting(CqnPlainImpl.plain(expected));
		}
	}

	private CqnSyntaxException expecting(final CqnPlainImpl plain) {
		final String msg;
		if (aheadToken != null) {
			msg = MessageFormat.format("Unexpeceted token {0} at position {1}. Expecting {2}.",
					aheadToken.toJson(), pos, plain.toJson());
		} else {
			msg = MessageFormat.format("Expecting token {0} at position {1}.",
					plain.toJson(), pos);
		}
		return new CqnSyntaxException(msg);
	}

}
