/*
 * Defines a service that answers whether a named user may access a service, entity, function or
 * action, and computes a query predicate for an entity, with an event name for each kind of check.
 */
package com.sap.cds.services.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.Service;

public interface AuthorizationService extends Service {
	
	String DEFAULT_NAME = "AuthorizationService$Default";

	String EVENT_SERVICE_ACCESS = "SERVICE_ACCESS";
	String EVENT_ENTITY_ACCESS = "ENTITY_ACCESS";
	String EVENT_FUNCTION_ACCESS = "FUNCTION_ACCESS";
	String EVENT_ACTION_ACCESS = "ACTION_ACCESS";

	String EVENT_CALC_WHERE_CONDITION = "CALC_WHERE_CONDITION";

	boolean hasServiceAccess(String serviceName, String userName);

	boolean hasEntityAccess(String entityName, String userName);

	boolean hasFunctionAccess(String functionName, String userName);

	boolean hasActionAccess(String actionName, String userName);

	CqnPredicate calcWhereCondition(String entityName, String userName);
}
