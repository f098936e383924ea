package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * Asks whether the current user may run an event on a service.
 */
@EventName(AuthorizationService.EVENT_SERVICE_ACCESS)
public interface ServiceAccessEventContext extends EventContext {

	static ServiceAccessEventContext create() {
		return EventContext.create(ServiceAccessEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getAccessServiceName();

	void setAccessServiceName(String serviceName);

	String getAccessEventName();

	void setAccessEventName(String eventName);

	boolean getResult();

	/**
	 * Sets whether access is granted and completes the event.
	 */
	void setResult(boolean result);

}
