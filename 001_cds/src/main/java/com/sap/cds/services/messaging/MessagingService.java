package com.sap.cds.services.messaging;

import com.sap.cds.services.Service;

import java.util.Map;

/**
 * A messaging service which is capable of sending messages to a queue. The {@link #EVENT_SEND} 
 * event is dispatched with a {@link SendMessageEventContext} to the messaging service, 
 * usually with a concrete provider adapter.
 */
public interface MessagingService extends Service {	
	
	/**
	 * Name of the event published to send messages to queues.
	 */
	public static final String EVENT_SEND = "SEND";
	
	/**
	 * Name of the event published to send cds messages to queues.
	 */
	public static final String EVENT_SEND_CDS = "SEND_CDS";
	
	/**
	 * An external message marker, to prevent the emitting of a queue event in the same CAP Java 
	 * runtime.
	 */
	public static final String EXTERNAL_MESSAGE_MARKER = "is_external_message";
	
	/**
	 * Public constant: changing its value changes the map key that every user of this constant
	 * reads or writes, so keep it stable.
	 */
	public static final String STRING_DATA_KEY = "string";
	
	/**
	 * Registration name of the default messaging service, following the same "$Default" pattern as
	 * the other services' DEFAULT_NAME constants.
	 */
	public static final String DEFAULT_NAME = "MessagingService$Default";
	
	/**
	 * Sends a string message to a topic.
	 * 
	 * @param message
	 *            the string message.
	 * @param topic
	 *            the topic.
	 */	
	void send(String message, String topic);

	/**
	 * Sends a message with a map structure to a topic. The message is sent as a JSON-encoded object.
	 * 
	 * @param data
	 *            the message map structure which is JSON-encoded.
	 * @param topic
	 *            the topic.
	 */	
	void send(Map<String, Object> data, String topic);
	
	/**
	 * Sends a message with a map structure to a topic. The message is send as a JSON-encoded object.
	 * It uses the messaging configuration (i.e. binding) with the service and the queue name. This 
	 * allows to send to a service which is configured for multiple providers.
	 * 
	 * @param data
	 *            the message map structure which is JSON-encoded.
	 * @param topic
	 *            the topic.
	 * @param messaging
	 *            (qualifier) the messaging configuration.
	 * @param service
	 *            the messaging service name.
	 */		
	void send(Map<String, Object> data, String topic, String messaging, String service);
}
