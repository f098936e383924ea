package com.sap.cds.ql.cqn;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Tests whether a value starts with, contains or ends with a term; {@link #func()} is
 * "startswith", "contains" or "endswith".
 */
public interface CqnContainmentTest extends CqnPredicate, CqnFunc {

	CqnValue value();

	CqnValue term();

	boolean caseInsensitive();

	@Override
	default List<CqnValue> args() {
		return Arrays.asList(value(), term());
	}

	@Override
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	@Override
	default Optional<String> type() {
		return Optional.empty();
	}

	/**
	 * Only this test; its arguments are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
