/*
 * Literal of a java.time Temporal type; traversal visits only this token.
 */
package com.sap.cds.ql.cqn;

import java.time.temporal.Temporal;

public interface CqnTemporalLiteral<T extends Temporal> extends CqnLiteral<T> {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
