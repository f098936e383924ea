/*
 * Holds a named function call with its argument values and renders it as CQN JSON. Both create
 * overloads end in the private constructor, which copies the arguments into its own list, and func
 * and args read that state back.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A function call value. The name is kept as given; matching it is case-insensitive elsewhere.
 */
public class ScalarFunctionCall<T> extends AbstractValue<T> implements FunctionCall<T> {

	private final String name;
	private final List<CqnValue> args = new ArrayList<>();

	private ScalarFunctionCall(String name, Iterable<? extends CqnValue> args) {
		this.name = name;
		// Each argument is copied into this object's list, so later changes to the caller's array
		// or iterable do not reach this call.
		args.forEach(this.args::add);
	}

	public static <T> FunctionCall<T> create(String name, CqnValue... args) {
		return create(name, Arrays.asList(args));
	}

	public static <T> FunctionCall<T> create(String name, Iterable<? extends CqnValue> args) {
		return new ScalarFunctionCall<>(name, args);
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
	protected Jsonizer json() {
		// The name goes under "func" and the copied arguments under "args".
		return Jsonizer.object("func", name).put("args", args);
	}
}
