/*
 * A named function call used as a predicate. create copies the argument list, and args() hands out
 * a read-only view of that copy. toJson writes {"func": name, "args": [...]} directly instead of
 * the token array.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A function call used as a predicate. It is a single token, rendered as the function.
 */
public class BooleanFunctionCall extends AbstractPredicate implements BooleanFunction {

	private final String name;
	private final List<CqnValue> args;

	private BooleanFunctionCall(String name, List<? extends CqnValue> args) {
		this.name = name;
		// Copied so that later changes to the caller's list do not alter the call.
		this.args = new ArrayList<>(args);
	}

	public static BooleanFunction create(String name, List<? extends CqnValue> args) {
		return new BooleanFunctionCall(name, args);
	}

	@Override
	public String func() {
		return name;
	}

	@Override
	public List<CqnValue> args() {
		return Collections.unmodifiableList(args);
	}

	@Override
	public String toJson() {
		return Jsonizer.object("func", name).put("args", args).toJson();
	}
}
