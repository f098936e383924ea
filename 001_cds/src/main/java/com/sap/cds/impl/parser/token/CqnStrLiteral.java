/*
 * String literal token whose value storage comes from LiteralImpl.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnStringLiteral;

public class CqnStrLiteral extends LiteralImpl<String> implements CqnStringLiteral {

	public CqnStrLiteral(String value) {
		super(value);
	}
}
