/*
 * Static helpers that turn maps, search terms and ids into predicates, and that AND-join lists of
 * predicates.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionImpl {

	private ExpressionImpl() {
	}

	/**
	 * Each map entry becomes path = value, in the map's iteration order. For example, {a=1, b=2}
	 * gives Conjunction(a = 1, b = 2), and an empty map gives null.
	 */
	public static Predicate matching(final Map<String, ?> values) {
		final List<Predicate> preds = new ArrayList<>();
		values.forEach((k, v) -> preds.add(ElementRefImpl.parse(k).eq(v)));
		return join(preds);
	}

	public static SearchPredicate search(final String searchTerm) {
		return new SearchPredicate(searchTerm);
	}

	public static Predicate byId(final Object idValue) {
		return ElementRefImpl.<Object>key().eq(idValue);
	}

	/**
	 * A single predicate is returned unwrapped, and an empty list yields null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends CqnPredicate> T join(List<T> preds) {
		if (preds.size() == 1)
			return preds.get(0);
		else if (preds.size() > 1)
			return (T) new Conjunction(preds);
		else
			return null;
	}
}
