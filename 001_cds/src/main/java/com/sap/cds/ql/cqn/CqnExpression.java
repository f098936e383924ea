package com.sap.cds.ql.cqn;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A sequence of tokens.
 */
public interface CqnExpression extends CqnToken {

	/**
	 * The flat token sequence: operands, keywords and operators.
	 */
	Stream<CqnToken> tokens();

	default Optional<String> type() {
		return Optional.empty();
	}

	/**
	 * The tokens first, then this expression.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		tokens().forEach(t -> t.accept(visitor));
		visitor.visit(this);
	}

}
