/*
 * Plain text token whose JSON is its text written as a JSON string. Shared constants cover common
 * keywords and punctuation. toJson is overridden directly, so the json() hook from AbstractValue
 * is never used.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.ql.cqn.CqnPlain;

public class CqnPlainImpl extends AbstractValue<Object> implements CqnPlain {
	
	/**
	 * Shared instances; plain(..) always creates a new object, so plain("*") == STAR is false.
	 */
	public static final CqnPlainImpl STAR = plain("*");
	public static final CqnPlainImpl LPAREN = plain("(");
	public static final CqnPlainImpl RPAREN = plain(")");
	public static final CqnPlainImpl AND = plain("and");
	public static final CqnPlainImpl OR = plain("or");
	public static final CqnPlainImpl NOT = plain("not");
	public static final CqnPlainImpl COMMA = plain(",");

	private final String plain;

	protected CqnPlainImpl(String plain) {
		this.plain = plain;
	}
	
	public static CqnPlainImpl plain(String plain) {
		return new CqnPlainImpl(plain);
	}

	@Override
	public String toJson() {
		// For example plain("and") is written as "and", with quotes.
		return Jsonizer.json(plain);
	}

	@Override
	public String plain() {
		return plain;
	}

	@Override
	protected Jsonizer json() {
		throw new UnsupportedOperationException("should not be called as toJson is overwritten");
	}
}
