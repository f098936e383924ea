package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A function call that yields a boolean and so stands as a predicate. It is a single token,
 * visited as a function.
 */
public interface BooleanFunction extends Predicate, CqnFunc {

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	@Override
	default Optional<String> type() {
		return Optional.empty();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit((CqnFunc) this);
	}
}
