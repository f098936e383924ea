/*
 * Event context tied to the prepared lifecycle event through its EventName annotation, with
 * getService narrowed to ApplicationLifecycleService.
 */
package com.sap.cds.services.application;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

@EventName(ApplicationLifecycleService.EVENT_APPLICATION_LIFECYCLE_PREPARED)
public interface ApplicationPreparedEventContext extends EventContext {
	
	/**
	 * 
	 * @return A ApplicationPreparedEventContext
	 */
	static ApplicationPreparedEventContext create() {
		// No target entity applies to this event, so null is passed.
		return EventContext.create(ApplicationPreparedEventContext.class, null);
	}
	
	@Override
	ApplicationLifecycleService getService();

}
