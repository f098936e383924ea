package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * Asks whether the current user may call a function, bound to an entity or, with a null entity
 * name, unbound.
 */
@EventName(AuthorizationService.EVENT_FUNCTION_ACCESS)
public interface FunctionAccessEventContext extends EventContext {

	static FunctionAccessEventContext create() {
		return EventContext.create(FunctionAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getEntityName();

	void setEntityName(String entityName);

	String getFunctionName();

	void setFunctionName(String functionName);

	boolean getResult();

	/**
	 * Sets whether access is granted and completes the event.
	 */
	void setResult(boolean result);

}
