package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * An expression used as a value, e.g. {@code price * 2}.
 */
public interface CqnXpr extends CqnValue {

	@Override
	Stream<CqnToken> tokens();

	/**
	 * The tokens first, then this expression.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		tokens().forEach(t -> t.accept(visitor));
		visitor.visit(this);
	}

}
