package com.sap.cds.services.messaging;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * A context for messages sent to a specific queue.
 */
@EventName("SEND")
public interface SendMessageEventContext extends EventContext {
	
	/**
	 * Creates a new context.
	 * 
	 * @return the new context
	 */
	 public static SendMessageEventContext create() {
		 // Uses MessagingService.EVENT_SEND, which must stay equal to the "SEND" value of the
		 // @EventName annotation on this interface.
		 return EventContext.create(MessagingService.EVENT_SEND, null).as(SendMessageEventContext.class);
	 }
	 
	 String getMessage();
	 
	 void setMessage(String message);
	 
	 String getTopic();
	 
	 void setTopic(String topic);
	 
	 boolean getOwnNamespace();
	 
	 void setOwnNamespace(boolean ownNamespace);
}
