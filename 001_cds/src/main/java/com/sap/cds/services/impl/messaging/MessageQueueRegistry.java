/*
 * At construction, builds a map from a service's qualified name to the queue that should receive
 * that service's messages. Every service in the model is checked first, then every configured
 * service the model lacks. checkService derives the namespace, message type and queue name, and
 * collects service-level and per-event topics. It keeps only queues that end with at least one
 * topic. The static helpers determineNamespace, getEventTopics and determineMessagingType are also
 * called by the sending handler, so subscriptions and sends compute topics and formats the same
 * way.
 */
package com.sap.cds.services.impl.messaging;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.platform.ApplicationProperties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.impl.messaging.utils.NamingUtils;
import com.sap.cds.services.messaging.MessageQueue;
import com.sap.cds.services.messaging.message.MessageType;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageQueueRegistry {
	private static final Logger logger = LoggerFactory.getLogger(MessageQueueRegistry.class);

	private Map<String, MessageQueueImpl> registry = new HashMap<>();
	public MessageQueueRegistry(CdsModel model) {
		// Names already checked from the model, used to skip those services in the second pass
		// over the configuration.
		Set<String> modelCheckedServices = new HashSet<>();

		ApplicationProperties appProperties = PlatformEnvironment.INSTANCE.getApplicationProperties();
		model.services().forEach(service -> {
			modelCheckedServices.add(service.getQualifiedName());
			CdsProperties.Service config = Properties.getCds().getService(service.getQualifiedName());
			checkService(service, config, appProperties);
		});

		// check configured services that have no service definition in the model
		Properties.getCds().getServices().values().stream()
				.filter(config -> !modelCheckedServices.contains(config.getName()))
				.forEach(config -> checkService(null, config, appProperties));

		dump();
	}

	private void checkService(CdsService service, CdsProperties.Service config, ApplicationProperties appProperties) {
		// A service found only in the configuration is keyed by its configured name.
		String serviceQualifiedName = service != null ? service.getQualifiedName() : config.getName();

		String topicNamespace = determineNamespace(config);
		MessageType messagingType = determineMessagingType(service, config);

		String queueName = NamingUtils.getQueueName(serviceQualifiedName, appProperties);
		// The queue counts as having its own namespace whenever a topic namespace is configured.
		MessageQueueImpl queue = new MessageQueueImpl(queueName, serviceQualifiedName, messagingType, !StringUtils.isEmpty(topicNamespace));

		boolean serviceMessagingEnabled = isServiceMessagingEnabled(service, config);
		if (serviceMessagingEnabled) {
			queue.addTopics(getServiceTopics(config, topicNamespace));
		}

		// check event definitions
		if (service != null) {
			service.events().forEach(event -> {
				// Strips the service name and the following separator, e.g. event
				// my.Service.Created in service my.Service gives Created.
				String eventName = event.getQualifiedName().substring(service.getQualifiedName().length() + 1);
				CdsProperties.Definition eventConfig = config.getDefinition(eventName);
				if (isEventMessagingEnabled(service, config, event, eventConfig, serviceMessagingEnabled)) {
					// No entity name is passed, since these events belong directly to the service.
					queue.addTopics(getEventTopics(service.getQualifiedName(), config, null, eventName, topicNamespace));
				}
			});
		}

		// Queues without topics are not registered, so getServiceQueue returns null for those
		// services.
		if (!queue.getTopics().isEmpty()) {
			registry.put(serviceQualifiedName, queue);
		}
	}

	static Set<String> getServiceTopics(CdsProperties.Service config, String topicNamespace) {
		return config.getMessaging().getTopics().stream()
					.map(t -> topicNamespace + t)
					.collect(Collectors.toSet());
	}

	/**
	 * Explicitly configured event topics win, each prefixed with the namespace; otherwise exactly
	 * one default topic is built.
	 */
	static Set<String> getEventTopics(String serviceName, CdsProperties.Service config, String entityName, String eventName, String topicNamespace) {
		String entity;
		CdsProperties.Definition eventConfig;
		if (!StringUtils.isEmpty(entityName)) {
			// entityName always qualified name
			entity = entityName.substring(serviceName.length() + 1);
			eventConfig = config.getDefinition(entity).getDefinition(eventName);
		} else {
			entity = "";
			eventConfig = config.getDefinition(eventName);
		}

		List<String> topics = eventConfig.getMessaging().getTopics();
		if (topics.isEmpty()) {
			String topic;
			// With namespace a/b/, entity Books and event created, the topic is a/b/ followed by
			// the normalised Books, a slash and the normalised created.
			if (!StringUtils.isEmpty(topicNamespace)) {
				topic = topicNamespace;
				if (!StringUtils.isEmpty(entity)) {
					topic += NamingUtils.normalizeName(entity) + '/';
				}
				topic += NamingUtils.normalizeName(eventName);
			} else {
				// Without a namespace, NamingUtils builds the topic and is given no entity, even
				// when one was passed in.
				topic = NamingUtils.getTopicPattern(serviceName, (String) null, eventName);
			}
			return Collections.singleton(topic);
		}
		else {
			return topics.stream().map(t -> topicNamespace + t).collect(Collectors.toSet());
		}
	}

	/**
	 * An explicit false always disables, and any explicit messaging setting enables. Otherwise
	 * only annotations can enable messaging, so a service found only in the configuration stays
	 * off.
	 */
	private boolean isServiceMessagingEnabled(CdsService service, CdsProperties.Service config) {
		if (Boolean.FALSE.equals(config.getMessaging().isEnabled())) { // disabled explicitly
			return false;
		}

		if (!config.getMessaging().getTopics().isEmpty() ||
		!StringUtils.isEmpty(config.getMessaging().getType()) ||
		!StringUtils.isEmpty(config.getMessaging().getTopicNamespace()) ||
		Boolean.TRUE.equals(config.getMessaging().isEnabled())) {
			return true; // due to explicit configuration
		}

		// implicitly enabled by annotations if none of the above is set!
		return service != null ? hasMessagingAnnotations(service) : false;
	}

	/**
	 * An explicit false or an explicit topic or true wins as on the service level. Otherwise a
	 * skip annotation disables the event even when its service is enabled. Failing that, the event
	 * is on if it has messaging annotations of its own or its service is enabled.
	 */
	private boolean isEventMessagingEnabled(CdsService service, CdsProperties.Service config, CdsEvent event, CdsProperties.Definition eventConfig, boolean serviceMessagingEnabled) {
		if (Boolean.FALSE.equals(eventConfig.getMessaging().isEnabled())) { // disabled explicitly
			return false;
		}

		if (!eventConfig.getMessaging().getTopics().isEmpty() ||
		Boolean.TRUE.equals(eventConfig.getMessaging().isEnabled())) {
			return true; // due to explicit configuration
		}

		boolean skip = CdsAnnotations.MESSAGING_SKIP.getOrDefault(event);
		if (skip) {
			return false;
		}

		// check service and event level
		return hasMessagingAnnotations(event) || serviceMessagingEnabled;
	}

	private boolean hasMessagingAnnotations(CdsDefinition def) {
		// True if the messaging annotation is true, a type annotation is present, or the skip
		// annotation is set to false; a missing skip annotation defaults to true and so does not
		// count.
		return CdsAnnotations.MESSAGING.getOrValue(def, false) ||
			CdsAnnotations.MESSAGING_TYPE.getOrValue(def, null) != null ||
			!CdsAnnotations.MESSAGING_SKIP.getOrValue(def, true);
	}

	/**
	 * Returns an empty string when unset; otherwise the trimmed value with a slash appended if
	 * missing, e.g. " orders " gives "orders/" and "orders/" stays as it is.
	 */
	static String determineNamespace(CdsProperties.Service config) {
		if (StringUtils.isEmpty(config.getMessaging().getTopicNamespace())) {
			return "";
		}

		String namespace = config.getMessaging().getTopicNamespace().trim();
		if (!namespace.endsWith("/")) {
			namespace += '/';
		}
		return namespace;
	}

	static MessageType determineMessagingType(CdsService service, CdsProperties.Service config) {
		// The configured type wins over the service annotation, and when neither resolves to a
		// known type the CDS format is used.
		MessageType type = MessageType.getByType(config.getMessaging().getType());

		if (type == null && service != null) {
			// check the messaging type annotation of the service
			type = MessageType.getByType(CdsAnnotations.MESSAGING_TYPE.getOrDefault(service));
		}

		return type == null ? MessageType.CDS : type;
	}

	/**
	 * Logs every registered queue and its topics at debug level.
	 */
	private void dump() {
		registry.forEach((srv, queue) -> {
			logger.debug("srv: '{}' queue: '{}' type: '{}'", srv, queue.getName(), queue.getType().name());
			queue.getTopics().forEach(t -> logger.debug("  - {}", t));
		});
	}

	public MessageQueue getServiceQueue(String service) {
		return registry.get(service);
	}

	/**
	 * Runs the action on each registered queue, and on none if no service ended up with topics.
	 */
	public void forEachQueue(Consumer<MessageQueue> action) {
		registry.values().forEach(action);
	}

}
