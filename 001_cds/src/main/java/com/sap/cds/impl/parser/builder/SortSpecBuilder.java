package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.Locale;

/**
 * Builds a sort specification. Without an order the order stays null, so the database default
 * applies.
 */
public class SortSpecBuilder {

	private final CqnSelectListValue item;
	private CqnSortSpecification.Order order;

	public SortSpecBuilder(CqnSelectListValue item) {
		this.item = item;
	}

	public static SortSpecBuilder by(CqnSelectListValue item) {
		return new SortSpecBuilder(item);
	}

	public static SortSpecBuilder by(CqnValue value) {
		return new SortSpecBuilder(SelectListValueBuilder.select(value).build());
	}

	/**
	 * Takes the CQN "sort" text, "asc" or "desc" in any casing.
	 */
	public SortSpecBuilder order(String order) {
		return order(CqnSortSpecification.Order.valueOf(order.toUpperCase(Locale.US)));
	}

	public SortSpecBuilder order(CqnSortSpecification.Order order) {
		this.order = order;
		return this;
	}

	public SortSpecBuilder asc() {
		return order(CqnSortSpecification.Order.ASC);
	}

	public SortSpecBuilder desc() {
		return order(CqnSortSpecification.Order.DESC);
	}

	public CqnSortSpecification build() {
		return new SortSpec(item, order);
	}

	private static class SortSpec implements CqnSortSpecification {

		private final CqnSelectListValue item;
		private final Order order;

		private SortSpec(CqnSelectListValue item, Order order) {
			this.item = item;
			this.order = order;
		}

		@Override
		public CqnSelectListValue item() {
			return item;
		}

		@Override
		public Order order() {
			return order;
		}

		/**
		 * The item's JSON with "sort" added when an order is set, e.g. {"ref":["title"],"sort":"desc"}.
		 */
		@Override
		public String toJson() {
			Jsonizer json = Jsonizer.object(item);
			if (order != null) {
				json.put("sort", order.name().toLowerCase(Locale.US));
			}
			return json.toJson();
		}

		@Override
		public String toString() {
			return toJson();
		}
	}
}
