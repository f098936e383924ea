package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * Asks whether the current user may call an action, bound to an entity or, with a null entity
 * name, unbound.
 */
@EventName(AuthorizationService.EVENT_ACTION_ACCESS)
public interface ActionAccessEventContext extends EventContext {

	static ActionAccessEventContext create() {
		return EventContext.create(ActionAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getEntityName();

	void setEntityName(String entityName);

	String getActionName();

	void setActionName(String actionName);

	boolean getResult();

	/**
	 * Sets whether access is granted and completes the event.
	 */
	void setResult(boolean result);

}
