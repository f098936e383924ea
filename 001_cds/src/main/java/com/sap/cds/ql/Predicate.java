package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A predicate that combines with others.
 */
public interface Predicate extends CqnPredicate {

	Predicate and(CqnPredicate pred, CqnPredicate... morePreds);

	Predicate or(CqnPredicate pred, CqnPredicate... morePreds);

	Predicate not();
}
