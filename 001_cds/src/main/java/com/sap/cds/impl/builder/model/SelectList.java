/*
 * Describes a nested select list under a structured type reference, either inlined or expanded,
 * together with its items. Items can be replaced by a single star, appended one at a time after
 * conversion through SelectListValueBuilder, or replaced as a whole. The JSON form puts the item
 * list next to the ref, keyed by the lower-case type name.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class SelectList implements CqnSelectList {

	private final CqnStructuredTypeRef ref;
	private final List<CqnSelectListItem> items = new ArrayList<>();
	private final Type type;

	public static enum Type {
		INLINE, EXPAND;

		/**
		 * Locale.US keeps the lower-casing independent of the default locale, so the JSON key is
		 * always inline or expand.
		 */
		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	SelectList(CqnStructuredTypeRef ref, Type type) {
		// put '*' in ref, if expand(*) is addressed
		this.ref = type == Type.EXPAND && ref.segments().isEmpty()
			? StructuredTypeRefImpl.typeRef("*")
			: ref;
		this.type = type;
	}

	/**
	 * Dispatches on type: INLINE goes to InlineBuilder, and any other value goes to ExpandBuilder.
	 */
	public static SelectList create(CqnStructuredTypeRef ref, Type type) {
		if (type == Type.INLINE) {
			return InlineBuilder.inline(ref);
		} else {
	        return ExpandBuilder.expand(ref);
        }
	}

	public Type type() {
        return type;
    }

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * Drops any items collected so far and keeps only the star.
	 */
	public SelectList all() {
		this.items.clear();
		this.items.add(CQL.star());
		return this;
	}

	public SelectList items(CqnSelectListItem item) {
		items.add(SelectListValueBuilder.refToSlv(item));
		return this;
	}

	/**
	 * Clears first, so this replaces the items rather than extending them. Each element then
	 * passes through items(item) and its conversion.
	 */
	public SelectList items(Iterable<CqnSelectListItem> items) {
		this.items.clear();
		items.forEach(this::items);
		return this;
	}

	@Override
	public boolean isInline() {
		return type == Type.INLINE;
	}

	@Override
	public boolean isExpand() {
		return type == Type.EXPAND;
	}


	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", ref.segments());
	    cqn.put(type().toString(), items);
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
