package com.sap.cds.services.messaging;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * A context for CDS messages, whose topics and format follow from the service, entity and event
 * names.
 */
@EventName("SEND_CDS")
public interface SendCdsMessageEventContext extends EventContext {

	/**
	 * Creates a new context.
	 * 
	 * @return the new context
	 */
	static SendCdsMessageEventContext create() {
		return EventContext.create(MessagingService.EVENT_SEND_CDS, null).as(SendCdsMessageEventContext.class);
	}

	Map<String, Object> getData();

	void setData(Map<String, Object> data);

	String getServiceName();

	void setServiceName(String serviceName);

	String getEntityName();

	void setEntityName(String entityName);

	String getEventName();

	void setEventName(String eventName);
}
