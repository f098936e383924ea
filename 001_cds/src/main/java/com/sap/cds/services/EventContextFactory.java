package com.sap.cds.services;

import com.sap.cds.Cds4jServiceLoader;

public interface EventContextFactory {
	/**
	 * Resolved once when the interface is initialized. Every EventContext.create call goes through
	 * this single instance.
	 */
	static final EventContextFactory INSTANCE = Cds4jServiceLoader.load(EventContextFactory.class);
	
	/**
	 * Created an {@link EventContext} with the specified event and target name.
	 * 
	 * @param eventName the event name
	 * @param targetName the target name (not used for all events)
	 * @return the event context
	 */
	EventContext create(String eventName, String targetName);
}
