/*
 * Literal token for java.time Temporal values, with storage and behaviour from LiteralImpl.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;

import java.time.temporal.Temporal;

public class CqnTempLiteral<T extends Temporal> extends LiteralImpl<T> implements CqnTemporalLiteral<T>  {

	public CqnTempLiteral(T value) {
		super(value);
	}
}
