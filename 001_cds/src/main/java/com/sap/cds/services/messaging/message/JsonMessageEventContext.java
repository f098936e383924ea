package com.sap.cds.services.messaging.message;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * An event context for messages sent to a specific queue.
 */
@EventName("JSON_RECEIVED")
public interface JsonMessageEventContext extends EventContext {

	public static final String EVENT_JSON_RECEIVED = "JSON_RECEIVED";

	/**
	 * Creates a new context.
	 * 
	 * @return the new context
	 */
	static JsonMessageEventContext create() {
		return EventContext.create(EVENT_JSON_RECEIVED, null)
				.as(JsonMessageEventContext.class);
	}

	Map<String, Object> getData();
	
	void setData(Map<String, Object> data);
	
}
