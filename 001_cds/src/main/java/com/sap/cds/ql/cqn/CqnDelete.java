package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A delete statement.
 */
public interface CqnDelete extends CqnStatement {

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
