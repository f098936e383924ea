/*
 * Base for CQN values that adds an optional cast type and builds predicates and select-list items
 * from this value. Subclasses supply json(), and toJson adds a "cast" object with the type when
 * one is set. Every type setter ends in type(String), which stores the CDS name on this instance
 * and returns it, so casting changes the value in place. Comparison arguments pass through
 * toValue.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.Optional;

/**
 * Base of the values. Holds an optional explicit CDS type, written to JSON as "cast".
 */
public abstract class AbstractValue<T> implements Value<T> {

	/**
	 * The CDS type name, or null when none was set, in which case the JSON has no cast.
	 */
	private String type;

	protected abstract Jsonizer json();

	@Override
	public String toJson() {
		Jsonizer json = json();
		if (type != null) {
			json.object("cast").put("type", type);
		}
		return json.toJson();
	}

	@Override
	public Value<?> type(String cdsType) {
		// The last call wins, and the same instance is returned; the generic overloads only change
		// its static type.
		this.type = cdsType;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U> Value<U> type(Class<U> javaType) {
		return (Value<U>) type(CdsTypeUtils.cdsType(javaType).cdsName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U> Value<U> type(CdsBaseType cdsType) {
		return (Value<U>) type(cdsType.cdsName());
	}

	@Override
	public Optional<String> type() {
		return Optional.ofNullable(type);
	}

	@Override
	public Predicate eq(T value) {
		// Because the argument goes through toValue, eq(null) compares with the null value using
		// EQ, not IS.
		return ComparisonPredicate.pred(this, CqnComparisonPredicate.Operator.EQ, toValue(value));
	}

	@Override
	public Predicate eq(CqnValue value) {
		return ComparisonPredicate.pred(this, CqnComparisonPredicate.Operator.EQ, value);
	}

	@Override
	public Predicate isNull() {
		return ComparisonPredicate.pred(this, CqnComparisonPredicate.Operator.IS, CqnNull.getInstance());
	}

	/**
	 * Built as the negation of isNull(), as the parser reads "is not null".
	 */
	@Override
	public Predicate isNotNull() {
		// Yields a negation wrapped around the IS null comparison rather than a separate operator.
		return isNull().not();
	}

	@Override
	public Predicate contains(CqnValue term, boolean caseInsensitive) {
		return ContainmentTest.contains(this, term, caseInsensitive);
	}

	@Override
	public CqnSelectListValue as(String alias) {
		return SelectListValueBuilder.select(this).as(alias).build();
	}

	@Override
	public CqnSelectListValue withoutAlias() {
		return SelectListValueBuilder.select(this).build();
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * A CqnValue stays as it is, null becomes the null value and any other object a literal.
	 */
	static CqnValue toValue(Object value) {
		// For example, toValue(5) gives a literal 5, toValue(null) the shared CqnNull instance,
		// and a parameter comes back unchanged.
		if (value instanceof CqnValue) {
			return (CqnValue) value;
		}
		return value == null ? CqnNull.getInstance() : LiteralImpl.literal(value);
	}
}
