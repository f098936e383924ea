package com.sap.cds.services.messaging.message;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * An event context for messages sent to a specific queue.
 */
@EventName("STRING_RECEIVED")
public interface StringMessageEventContext extends EventContext {

	public static final String EVENT_STRING_RECEIVED = "STRING_RECEIVED";

	/**
	 * Creates a new context.
	 * 
	 * @return the new context
	 */
	 static StringMessageEventContext create() {
		 return EventContext.create(EVENT_STRING_RECEIVED, null)
				 .as(StringMessageEventContext.class);
	 }

	 String getData();
	 
	 void setData(String data);
}
