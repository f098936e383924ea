package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Collections;
import java.util.Optional;

/**
 * Builds a select list value: a value with an optional alias.
 */
public class SelectListValueBuilder {

	private final CqnValue value;
	private String alias;

	private SelectListValueBuilder(CqnValue value) {
		this.value = value;
	}

	public static SelectListValueBuilder select(CqnValue value) {
		return new SelectListValueBuilder(value);
	}

	/**
	 * The element name is parsed as a path, so "author.name" selects name of author.
	 */
	public static SelectListValueBuilder select(String elementName) {
		return select(ElementRefImpl.parse(elementName));
	}

	public SelectListValueBuilder as(String alias) {
		this.alias = alias;
		return this;
	}

	public CqnSelectListValue build() {
		return new SelectListValue(value, alias);
	}

	/**
	 * A bare value, e.g. an element ref given as item, becomes a select list value without alias.
	 * Other items are returned unchanged.
	 */
	public static CqnSelectListItem refToSlv(CqnSelectListItem item) {
		if (item instanceof CqnValue) {
			return select((CqnValue) item).build();
		}
		return item;
	}

	private static class SelectListValue implements CqnSelectListValue {

		private final CqnValue value;
		private final String alias;

		private SelectListValue(CqnValue value, String alias) {
			this.value = value;
			this.alias = alias;
		}

		@Override
		public CqnValue value() {
			return value;
		}

		@Override
		public Optional<String> alias() {
			return Optional.ofNullable(alias);
		}

		/**
		 * The alias if set; otherwise a ref's last segment, and for other values their JSON.
		 */
		@Override
		public String displayName() {
			if (alias != null) {
				return alias;
			}
			return value.isRef() ? value.asRef().displayName() : value.toJson();
		}

		/**
		 * The value's JSON with "as" added. A plain value is no JSON object, so with an alias it is
		 * wrapped as {"xpr":[plain],"as":alias}.
		 */
		@Override
		public String toJson() {
			if (alias == null) {
				return value.toJson();
			}
			Jsonizer json = value instanceof CqnPlain ? Jsonizer.object("xpr", Collections.singletonList(value))
					: Jsonizer.object(value);
			return json.put("as", alias).toJson();
		}

		@Override
		public String toString() {
			return toJson();
		}
	}
}
