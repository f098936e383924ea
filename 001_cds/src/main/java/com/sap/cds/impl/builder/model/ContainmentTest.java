/*
 * Tests whether value starts with, contains or ends with term, recording the function name and a
 * case flag. Only contains can be case-insensitive, since startsWith and endsWith always pass
 * false. args builds a fresh list on each call, and toJson writes the func object with those
 * arguments.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * startswith, contains or endswith of a term in a value. It is a single token, rendered as LIKE.
 */
public class ContainmentTest extends AbstractPredicate implements CqnContainmentTest {

	private final String func;
	private final CqnValue value;
	private final CqnValue term;
	private final boolean caseInsensitive;

	private ContainmentTest(String func, CqnValue value, CqnValue term, boolean caseInsensitive) {
		this.func = func;
		this.value = value;
		this.term = term;
		this.caseInsensitive = caseInsensitive;
	}

	public static ContainmentTest startsWith(CqnValue value, CqnValue term) {
		return new ContainmentTest("startswith", value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term) {
		return contains(value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest("contains", value, term, caseInsensitive);
	}

	public static ContainmentTest endsWith(CqnValue value, CqnValue term) {
		return new ContainmentTest("endswith", value, term, false);
	}

	@Override
	public String func() {
		return func;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public CqnValue term() {
		return term;
	}

	@Override
	public boolean caseInsensitive() {
		return caseInsensitive;
	}

	/**
	 * The value and the term; a case-insensitive test adds the literal true, as in CQN.
	 */
	@Override
	public List<CqnValue> args() {
		// For contains(name, 'abc', true) the args are [name, 'abc', true]; without the flag only
		// the first two. The list is new each time, so callers may change it.
		List<CqnValue> args = new ArrayList<>(Arrays.asList(value, term));
		if (caseInsensitive) {
			args.add(LiteralImpl.literal(true));
		}
		return args;
	}

	@Override
	public String toJson() {
		// Built from args(), so a case-insensitive test shows up in the JSON as a third argument.
		return Jsonizer.object("func", func).put("args", args()).toJson();
	}
}
