/*
 * Packages the arguments of the messaging service's public send methods into event contexts and
 * emits them on this service. The actual delivery to brokers happens in whichever On handler
 * handles those events.
 */
package com.sap.cds.services.impl.messaging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.messaging.SendCdsMessageEventContext;
import com.sap.cds.services.messaging.SendMessageEventContext;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Map;

public class MessagingServiceImpl extends ServiceDelegator implements MessagingService {
	private static final ObjectMapper mapper = new ObjectMapper();

	public MessagingServiceImpl(String name) {
		super(name);
	}

	/**
	 * Direct sends always pass ownNamespace as false, so the handler prefixes the connector's
	 * namespace.
	 */
	private void send(String message, String topic, boolean ownNamespace) {
		SendMessageEventContext context = SendMessageEventContext.create();
		context.setMessage(message);
		context.setTopic(topic);
		context.setOwnNamespace(ownNamespace);
		emit(context);
	}

	@Override
	public void send(String message, String topic) {
		send(message, topic, false);
	}

	@Override
	public void send(Map<String, Object> message, String topic) {
		// A map message is serialised to JSON here, so the handlers only ever see a string.
		send(toJson(message), topic, false);
	}

	@Override
	public void send(Map<String, Object> data, String serviceName, String entityName, String eventName) {
		SendCdsMessageEventContext context = SendCdsMessageEventContext.create();
		context.setData(data);
		context.setServiceName(serviceName);
		context.setEntityName(entityName);
		context.setEventName(eventName);
		emit(context);
	}

	private String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Serialisation failures surface as server errors before anything is emitted.
			throw new ErrorStatusException(ErrorStatuses.SERVER_ERROR, e);
		}
	}
}
