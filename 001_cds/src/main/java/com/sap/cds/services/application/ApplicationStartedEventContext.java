/*
 * Typed context for the application-started lifecycle event; create builds one through
 * EventContext.create, and getService narrows the service to ApplicationLifecycleService.
 */
package com.sap.cds.services.application;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(ApplicationLifecycleService.EVENT_APPLICATION_LIFECYCLE_STARTED)
public interface ApplicationStartedEventContext extends EventContext {

	/**
	 * 
	 * @return A ApplicationStartedEventContext
	 */
	static ApplicationStartedEventContext create() {
		return EventContext.create(ApplicationStartedEventContext.class, null);
	}

	@Override
	ApplicationLifecycleService getService();

}
