package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.authorization.ActionAccessEventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.CalcWhereConditionEventContext;
import com.sap.cds.services.authorization.EntityAccessEventContext;
import com.sap.cds.services.authorization.FunctionAccessEventContext;
import com.sap.cds.services.authorization.ServiceAccessEventContext;

/**
 * Each check emits its event, so the ON handlers decide. The second argument of the service and
 * entity checks is the event to be accessed; functions and actions are given with the entity they
 * are bound to (null if unbound) first, as AuthorizationHandler passes them.
 */
public class AuthorizationServiceImpl extends ServiceDelegator implements AuthorizationService {

	public AuthorizationServiceImpl(String name) {
		super(name);
	}

	@Override
	public boolean hasServiceAccess(String serviceName, String event) {
		ServiceAccessEventContext context = ServiceAccessEventContext.create();
		context.setAccessServiceName(serviceName);
		context.setAccessEventName(event);
		emit(context);
		return context.getResult();
	}

	@Override
	public boolean hasEntityAccess(String entityName, String event) {
		EntityAccessEventContext context = EntityAccessEventContext.create();
		context.setAccessEntityName(entityName);
		context.setAccessEventName(event);
		emit(context);
		return context.getResult();
	}

	@Override
	public boolean hasFunctionAccess(String entityName, String functionName) {
		FunctionAccessEventContext context = FunctionAccessEventContext.create();
		context.setEntityName(entityName);
		context.setFunctionName(functionName);
		emit(context);
		return context.getResult();
	}

	@Override
	public boolean hasActionAccess(String entityName, String actionName) {
		ActionAccessEventContext context = ActionAccessEventContext.create();
		context.setEntityName(entityName);
		context.setActionName(actionName);
		emit(context);
		return context.getResult();
	}

	@Override
	public CqnPredicate calcWhereCondition(String entityName, String event) {
		CalcWhereConditionEventContext context = CalcWhereConditionEventContext.create();
		context.setEntityName(entityName);
		context.setEventName(event);
		emit(context);
		return context.getResult();
	}

}
