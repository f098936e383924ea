package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Parameter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parameter token. A parameter without name is positional; its JSON name is "?".
 */
public class CqnParam<T> extends AbstractValue<T> implements Parameter<T> {

	private static final String POSITIONAL = "?";

	private final String name;

	private CqnParam(String name) {
		this.name = name;
	}

	public static <T> CqnParam<T> param() {
		return new CqnParam<>(null);
	}

	/**
	 * The name "?" gives a positional parameter.
	 */
	public static <T> CqnParam<T> param(String name) {
		return new CqnParam<>(POSITIONAL.equals(name) ? null : name);
	}

	/**
	 * One named parameter per name, so matching(params(names)) compares each name with :name.
	 */
	public static Map<String, ?> params(Collection<String> names) {
		Map<String, Object> params = new LinkedHashMap<>();
		names.forEach(n -> params.put(n, param(n)));
		return params;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("ref", Collections.singletonList(isPositional() ? POSITIONAL : name))
				.put("param", true);
	}
}
