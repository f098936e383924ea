package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * An update statement.
 */
public interface CqnUpdate extends CqnStatement {

	/**
	 * The first entry; empty data means the update only counts the matching rows.
	 */
	Map<String, Object> data();

	List<Map<String, Object>> entries();

	/**
	 * The names of the elements set, in the order of the parameters.
	 */
	Stream<String> elements();

	Optional<CqnPredicate> where();

	/**
	 * The ref, then the where clause.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		ref().accept(visitor);
		where().ifPresent(w -> w.accept(visitor));
	}

}
