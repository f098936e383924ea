package com.sap.cds.impl.parser.search;

import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.parser.AbstractCqnExpressionParser;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXpr;

/**
 * Parses a search expression: search terms combined with and, or, not and parentheses. A term is
 * a literal or a plain word; an xpr holds a nested search expression.
 */
public class SearchParser extends AbstractCqnExpressionParser {

	@Override
	protected CqnPredicate predicate() {
		CqnValue term = getValue();
		if (term.isLiteral()) {
			return new SearchPredicate(String.valueOf(term.asLiteral().value()));
		}
		if (term.isExpression()) {
			return new SearchParser().parse(((CqnXpr) term).tokens());
		}
		if (term instanceof CqnPlain) {
			return new SearchPredicate(((CqnPlain) term).plain());
		}
		throw new CqnSyntaxException("Unexpected search term " + term.toJson());
	}
}
