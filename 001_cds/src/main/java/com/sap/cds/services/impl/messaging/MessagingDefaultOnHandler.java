/*
 * Provides the default On handlers for every messaging service. Plain sends are forwarded
 * unchanged to the brokers. CDS event sends are turned into one or more topics and a payload in
 * the service's configured format, using the same static helpers that MessageQueueRegistry uses
 * for subscriptions. Both paths end in send, which emits to each registered broker connector, and
 * both then mark the context completed.
 */
package com.sap.cds.services.impl.messaging;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.messaging.MessagingBrokerConnector;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.messaging.message.CdsMessage;
import com.sap.cds.services.impl.messaging.message.S4HanaMessage;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.messaging.SendCdsMessageEventContext;
import com.sap.cds.services.messaging.SendMessageEventContext;
import com.sap.cds.services.messaging.message.MessageType;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.StringUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "*", type = MessagingService.class)
public class MessagingDefaultOnHandler implements EventHandler {
	private static final Logger logger = LoggerFactory.getLogger(MessagingServiceImpl.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		// Null fields are left out of the serialised JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	public void sendMessageEvent(SendMessageEventContext context) {
		send(context.getOwnNamespace(), context.getTopic(), context.getMessage());
		context.setCompleted();
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	public void sendCdsMessageEvent(SendCdsMessageEventContext context) {
		// A missing event name fails before any lookup, while a missing entity name means an event
		// of the service itself.
		if (StringUtils.isEmpty(context.getEventName())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_NAME_REQUIRED);
		}

		CdsProperties.Service config = Properties.getCds().getService(context.getServiceName());
		String topicNameSpace = MessageQueueRegistry.determineNamespace(config);
		Set<String> topics = MessageQueueRegistry.getEventTopics(context.getServiceName(), config, context.getEntityName(), context.getEventName(), topicNameSpace);

		// The model may not contain the service, e.g. one that exists only in the configuration;
		// the format is then taken from configuration alone.
		CdsService service = context.getModel().findService(context.getServiceName()).orElse(null);
		MessageType messagingType = MessageQueueRegistry.determineMessagingType(service, config);

		String message;
		switch (messagingType) {
		case JSON:
			message = toJson(context.getData());
			break;
		case S4HANA:
			message = toJson(S4HanaMessage.create(context.getEventName(), context.getData()));
			break;
		case CDS:
			message = toJson(CdsMessage.create(context.getServiceName(), context.getEventName(), context.getData()));
			break;
		case STRING:
			// The value under the key string is sent as it is; a missing key gives an empty
			// message, and a non-string value fails the cast.
			message = context.getData().containsKey("string") ? (String) context.getData().get("string") : "";
			break;
		default:
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_MESSAGE_TYPE, messagingType.getType());
		}
		// Each topic is emitted on its own, and the connector namespace is left off when a topic
		// namespace is configured, since the topics already carry it.
		topics.forEach(topic -> send(!StringUtils.isEmpty(topicNameSpace), topic, message));
		context.setCompleted();
	}

	/**
	 * Each connector gets the topic prefixed with its own namespace unless ownNamespace is set,
	 * e.g. namespace x/ and topic t give x/t.
	 */
	private void send(boolean ownNamespace, String topicName, String message) {
		MessagingBrokerConnector.INSTANCES.forEach(connector -> {
			String topic = (ownNamespace ? "" : connector.getNamespace()) + topicName;
			connector.emitTopicMessage(topic, message);
			logger.debug("Emitted {} chars to the {} broker.", message.length(), connector.getClass().getSimpleName());
		});
	}

	private String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Serialisation failures surface as server errors.
			throw new ErrorStatusException(ErrorStatuses.SERVER_ERROR, e);
		}
	}
}
