/*
 * Numeric literal token generic over its Number type, built on LiteralImpl.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

public class CqnNumLiteral<T extends Number> extends LiteralImpl<T> implements CqnNumericLiteral<T> {

	public CqnNumLiteral(T value) {
		super(value);
	}

}
