package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * Asks whether the current user may run an event on an entity.
 */
@EventName(AuthorizationService.EVENT_ENTITY_ACCESS)
public interface EntityAccessEventContext extends EventContext {

	static EntityAccessEventContext create() {
		return EventContext.create(EntityAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getAccessEntityName();

	void setAccessEntityName(String entityName);

	String getAccessEventName();

	void setAccessEventName(String eventName);

	boolean getResult();

	/**
	 * Sets whether access is granted and completes the event.
	 */
	void setResult(boolean result);

}
