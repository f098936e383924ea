package com.sap.cds.ql.cqn;

import com.sap.cds.impl.parser.token.CqnStrLiteral;

/**
 * Search for a term in the searchable elements.
 */
public interface CqnSearchPredicate extends CqnPredicate {

	String searchTerm();

	/**
	 * A string literal holding the search term, then this predicate.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		new CqnStrLiteral(searchTerm()).accept(visitor);
		visitor.visit(this);
	}

}
