/*
 * Builds an expand item for an association reference, adding its own order, limit and lazy flag to
 * the ref and items that SelectList holds. Setters change this instance and return it, so calls
 * chain. toJson writes the ref, the items under the type's name, then orderBy and limit only when
 * they are set. The lazy flag is not part of the JSON.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * An expand of an association, loaded per row after the main query. A lazy expand is loaded only
 * when its value is read.
 */
public class ExpandBuilder<T> extends SelectList implements Expand<T> {

	/**
	 * Owned here; it is replaced as a whole by orderBy(list) and exposed only read-only.
	 */
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();
	/**
	 * Null until limit(top, skip) is called, so limit() is empty before then.
	 */
	private CqnLimit limit;
	/**
	 * False by default.
	 */
	private boolean lazy;

	private ExpandBuilder(CqnStructuredTypeRef ref) {
		super(ref, Type.EXPAND);
	}

	public static <T> ExpandBuilder<T> expand(CqnStructuredTypeRef ref) {
		return new ExpandBuilder<>(ref);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T type) {
		return expand(type.asRef());
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T type, boolean lazy) {
		return ExpandBuilder.<T>expand(type.asRef()).lazy(lazy);
	}

	@Override
	public ExpandBuilder<T> all() {
		// Overridden only to narrow the return type, so chained calls keep the expand's own
		// methods.
		super.all();
		return this;
	}

	@Override
	public ExpandBuilder<T> items(Iterable<CqnSelectListItem> items) {
		super.items(items);
		return this;
	}

	public ExpandBuilder<T> limit(long top, long skip) {
		// For example, limit(10, 20) gives 10 rows starting at offset 20, replacing any earlier
		// limit.
		this.limit = LimitBuilder.rows(top).offset(skip).build();
		return this;
	}

	@Override
	public Optional<CqnLimit> limit() {
		return Optional.ofNullable(limit);
	}

	/**
	 * Replaces the current order.
	 */
	public ExpandBuilder<T> orderBy(List<CqnSortSpecification> orderBy) {
		// Clears and then copies the elements, so later changes to the passed list do not affect
		// this expand.
		this.orderBy.clear();
		this.orderBy.addAll(orderBy);
		return this;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	public boolean lazy() {
		return lazy;
	}

	public ExpandBuilder<T> lazy(boolean lazy) {
		this.lazy = lazy;
		return this;
	}

	/**
	 * The select list JSON with the expand's own orderBy and limit.
	 */
	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", ref().segments());
		cqn.put(type().toString(), items());
		if (!orderBy.isEmpty()) {
			cqn.put("orderBy", orderBy);
		}
		// The limit is written after orderBy, and only when one was set.
		limit().ifPresent(l -> cqn.put("limit", l));
		return cqn.toJson();
	}
}
