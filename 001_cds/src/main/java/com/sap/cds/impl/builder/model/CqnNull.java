package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * The null value. It is also the plain "null", so the parser reads "is null" and "is not null"
 * from the token; its JSON is "null".
 */
public class CqnNull extends CqnPlainImpl implements CqnNullValue {

	private static final CqnNull INSTANCE = new CqnNull();

	private CqnNull() {
		super("null");
	}

	public static CqnNull getInstance() {
		return INSTANCE;
	}

	/**
	 * Visited as the null value, not as a plain.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit((CqnNullValue) this);
	}
}
