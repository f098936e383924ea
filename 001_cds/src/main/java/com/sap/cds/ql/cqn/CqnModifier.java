/*
 * Each hook gets a part that has already been copied and returns what the copy holds in its place,
 * so overriding one hook changes only that kind of part. Refs, where, items, group by, order by
 * and limit pass through as given. Expands, inlines, select list items, predicates, functions,
 * literals, parameters and plain tokens are built anew from their pieces. CqnInline shows the
 * pattern: it overrides expand to put its path in front of the ref, then calls the default.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.impl.builder.model.BooleanFunctionCall;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.InlineBuilder;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;

import java.time.temporal.Temporal;
import java.util.List;

/**
 * Rewrites parts of a statement while it is copied. Each method gets the copied part and returns
 * what the copy holds instead; the defaults keep the part as it is.
 */
public interface CqnModifier {

	default CqnStructuredTypeRef ref(StructuredTypeRef ref) {
		return ref;
	}

	default Value<?> ref(ElementRef<?> ref) {
		return ref;
	}

	/**
	 * @param where the copied where clause, null if there is none
	 */
	default Predicate where(Predicate where) {
		return where;
	}

	default List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		return items;
	}

	default List<CqnSelectListItem> groupBy(List<CqnSelectListItem> groupBy) {
		return groupBy;
	}

	default List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
		return orderBy;
	}

	default CqnLimit limit(Limit limit) {
		return limit;
	}

	/**
	 * @param limit the limit, null if there is none
	 */
	default CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
			List<CqnSortSpecification> orderBy, CqnLimit limit) {
		// The expand is rebuilt from its pieces; order by is always set, limit only when the
		// copied part had one.
		ExpandBuilder<?> expand = ExpandBuilder.expand(ref).items(items);
		expand.orderBy(orderBy);
		if (limit != null) {
			// Only top and skip carry over, e.g. 10 rows after 20 gives limit(10, 20); the given
			// CqnLimit object itself is not kept.
			expand.limit(limit.top(), limit.skip());
		}
		return expand;
	}

	default CqnSelectListItem inline(StructuredTypeRef ref, List<CqnSelectListItem> items) {
		return InlineBuilder.inline(ref).items(items);
	}

	/**
	 * @param alias the alias, null if there is none
	 */
	default CqnSelectListItem selectListItem(Value<?> value, String alias) {
		// A null alias gives a value without alias instead of calling as(null).
		return alias != null ? value.as(alias) : value.withoutAlias();
	}

	default CqnSelectListItem selectAll() {
		return CqnStar.star();
	}

	default Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
		return ComparisonPredicate.pred(lhs, op, rhs);
	}

	default Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> predicates) {
		return Connective.create(op, predicates);
	}

	default Predicate negation(Predicate predicate) {
		return Negation.not(predicate);
	}

	default Predicate in(Value<?> lhs, List<Value<?>> values) {
		// The values list is handed to InPredicate as a stream.
		return InPredicate.val(lhs).in(values.stream());
	}

	default Predicate exists(Select<?> subQuery) {
		return new ExistsSubQuery(subQuery);
	}

	default Predicate search(String term) {
		return new SearchPredicate(term);
	}

	default Value<?> function(String name, List<Value<?>> args, String cdsType) {
		// Functions, literals, parameters and plain tokens all go through typed, so a null cdsType
		// leaves each value as its factory built it.
		return typed(ScalarFunctionCall.create(name, args), cdsType);
	}

	default Predicate booleanFunction(String name, List<Value<?>> args) {
		return BooleanFunctionCall.create(name, args);
	}

	default Value<?> literal(String value, String cdsType) {
		return typed(LiteralImpl.literal(value), cdsType);
	}

	default Value<?> literal(Number value, String cdsType) {
		return typed(LiteralImpl.literal(value), cdsType);
	}

	default Value<?> literal(Boolean value, String cdsType) {
		return typed(LiteralImpl.literal(value), cdsType);
	}

	default Value<?> literal(Temporal value, String cdsType) {
		return typed(LiteralImpl.literal(value), cdsType);
	}

	/**
	 * @param name the name, null for a positional parameter
	 */
	default Value<?> parameter(String name, String cdsType) {
		// A null name builds a positional parameter, matching CqnParameter.isPositional.
		return typed(name != null ? CqnParam.param(name) : CqnParam.param(), cdsType);
	}

	default Value<?> plain(String plain, String cdsType) {
		return typed(CqnPlainImpl.plain(plain), cdsType);
	}

	private static Value<?> typed(Value<?> value, String cdsType) {
		// Skipping the call on null matters: Value.type(String) with null removes the type, which
		// would differ from leaving the value as built.
		return cdsType != null ? value.type(cdsType) : value;
	}

}
