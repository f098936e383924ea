package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.request.UserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Threadsafe cache of parsed where conditions, keyed by their CXN expression text.
 */
public class PredicateLookup {

	private final Map<String, PredicateResolver> cachedResolvers = new ConcurrentHashMap<>();

	/**
	 * @return the condition with the attributes of the user filled in, null for a null or empty
	 *         expression
	 */
	public CqnPredicate resolvePredicate(String cxnWhereCondition, UserInfo user) {
		if (cxnWhereCondition == null) {
			return null;
		}
		return cachedResolvers.computeIfAbsent(cxnWhereCondition, PredicateResolver::create).resolve(user);
	}

}
