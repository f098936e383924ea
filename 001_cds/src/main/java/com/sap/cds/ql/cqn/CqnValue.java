package com.sap.cds.ql.cqn;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A value: element ref, literal, parameter, function, expression, plain, null or subquery.
 */
public interface CqnValue extends CqnToken {

	/**
	 * The explicit CDS type name of this value, if any.
	 */
	default Optional<String> type() {
		return Optional.empty();
	}

	default boolean isRef() {
		return this instanceof CqnElementRef;
	}

	default CqnElementRef asRef() {
		return (CqnElementRef) this;
	}

	default boolean isLiteral() {
		return this instanceof CqnLiteral;
	}

	default CqnLiteral<?> asLiteral() {
		return (CqnLiteral<?>) this;
	}

	default boolean isNullValue() {
		return this instanceof CqnNullValue;
	}

	default boolean isFunction() {
		return this instanceof CqnFunc;
	}

	default boolean isExpression() {
		return this instanceof CqnXpr;
	}

	/**
	 * Casts this value; throws ClassCastException if it is no instance of the type.
	 */
	default <T extends CqnValue> T as(Class<T> type) {
		return type.cast(this);
	}

	/**
	 * The tokens to render: the value itself, or the inner tokens of an expression.
	 */
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

}
