package com.sap.cds.services.messaging.message;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.time.Instant;
import java.util.Map;

/**
 * An event context for received CDS messages. The event is the one named by the message's type,
 * so any event name is accepted.
 */
@EventName("*")
public interface CdsMessageEventContext extends EventContext {

	/**
	 * Creates a new context.
	 * 
	 * @param event the event name
	 * @return the new context
	 */
	static CdsMessageEventContext create(String event) {
		return EventContext.create(event, null).as(CdsMessageEventContext.class);
	}

	String getSpecVersion();

	void setSpecVersion(String specVersion);

	String getType();

	void setType(String type);

	String getSource();

	void setSource(String source);

	String getSubject();

	void setSubject(String subject);

	String getId();

	void setId(String id);

	String getDataContentType();

	void setDataContentType(String dataContentType);

	String getDataSchema();

	void setDataSchema(String dataSchema);

	String getSapPassport();

	void setSapPassport(String sapPassport);

	Instant getTime();

	void setTime(Instant time);

	Map<String, Object> getData();

	void setData(Map<String, Object> data);
}
