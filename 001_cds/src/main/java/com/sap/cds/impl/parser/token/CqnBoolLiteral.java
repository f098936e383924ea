/*
 * Boolean literal token; value storage and behaviour come from LiteralImpl.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;

public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral {

	public CqnBoolLiteral(Boolean value) {
		super(value);
	}
}
