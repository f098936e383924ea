package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * An item of a select list: a value, an inline or expand, or the star.
 */
public interface CqnSelectListItem extends CqnToken {

	default boolean isValue() {
		return this instanceof CqnSelectListValue;
	}

	default CqnSelectListValue asValue() {
		return (CqnSelectListValue) this;
	}

	default boolean isSelectList() {
		return this instanceof CqnSelectList;
	}

	default CqnSelectList asSelectList() {
		return (CqnSelectList) this;
	}

	default boolean isStar() {
		return this instanceof CqnStar;
	}

	/**
	 * The token to render in SQL.
	 */
	default CqnToken token() {
		return this;
	}

	/**
	 * Resolves inlines into the items they select; other items stay as they are.
	 *
	 * @param allElementsOfPrefix gives the names of all elements that a star below the given path
	 *                            selects
	 */
	default Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> allElementsOfPrefix) {
		return Stream.of(this);
	}

}
