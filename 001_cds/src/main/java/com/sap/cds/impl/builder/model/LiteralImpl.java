/*
 * Base for literal values. Static factories choose a subclass for strings, numbers, booleans and
 * temporals. Each instance records the raw value and the CDS base type detected from its runtime
 * class. The detected type is the default for type(), and an explicit type set through
 * type(String) is kept only when it differs from the detected one.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.CqnTempLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.time.temporal.Temporal;
import java.util.Optional;

public abstract class LiteralImpl<T> extends AbstractValue<T> implements Literal<T> {

	protected final T val;

	private final CdsBaseType cdsType;

	/**
	 * The value must not be null, because its runtime class is read here.
	 */
	protected LiteralImpl(T value) {
		this.val = value;
		this.cdsType = CdsTypeUtils.cdsType(value.getClass());
	}

	public static Literal<String> literal(String s) {
		return new CqnStrLiteral(s);
	}

	public static <T extends Number> Literal<T> literal(T n) {
		return new CqnNumLiteral<>(n);
	}

	public static Literal<Boolean> literal(Boolean b) {
		return new CqnBoolLiteral(b);
	}

	/**
	 * Checks run in the order String, Number, Boolean, Temporal, and any other type throws
	 * CqnSyntaxException. A null argument matches no branch and fails at val.getClass().
	 */
	@SuppressWarnings("unchecked")
	public static <T> Literal<T> literal(T val) {
		if (val instanceof String)
			return (Literal<T>) new CqnStrLiteral((String) val);
		if (val instanceof Number)
			return (Literal<T>) new CqnNumLiteral<>((Number) val);
		if (val instanceof Boolean)
			return (Literal<T>) new CqnBoolLiteral((Boolean) val);
		if (val instanceof Temporal)
			return (Literal<T>) new CqnTempLiteral<>((Temporal) val);
		throw new CqnSyntaxException("unexpected literal type: " + val.getClass());
	}

	@Override
	public T value() {
		return val;
	}

	@Override
	public Value<?> type(String type) {
		if (!this.cdsType.cdsName().equals(type)) {
			super.type(type); // only an override if it is not the detected type
		}
		return this;
	}

	/**
	 * Returns the explicitly set type if there is one, otherwise the detected type's name, so the
	 * Optional is never empty.
	 */
	@Override
	public Optional<String> type() {
		return Optional.of(super.type().orElseGet(cdsType::cdsName));
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", val);
	}

}
