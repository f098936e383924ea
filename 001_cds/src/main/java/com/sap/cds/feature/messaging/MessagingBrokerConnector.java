package com.sap.cds.feature.messaging;

import com.sap.cds.feature.Feature;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * A connector to a message broker: it emits messages to topics and delivers the messages of
 * subscribed topics to the listeners of a queue.
 */
public interface MessagingBrokerConnector extends Feature {

	/**
	 * The active connectors registered through ServiceLoader (META-INF/services), in their
	 * registration order. Inactive ones are left out, as they must not be connected.
	 */
	List<MessagingBrokerConnector> INSTANCES = Collections.unmodifiableList(StreamSupport
			.stream(ServiceLoader.load(MessagingBrokerConnector.class, MessagingBrokerConnector.class.getClassLoader()).spliterator(), false)
			.filter(MessagingBrokerConnector::isActiveFeature).collect(Collectors.toList()));

	void connect() throws IOException;

	boolean isConnected();

	/**
	 * @return the prefix of the topics of this broker, "" for none
	 */
	String getNamespace();

	void createQueue(String name) throws IOException;

	void createQueueSubscription(String queue, String topic) throws IOException;

	void registerQueueListener(String queue, MessagingBrokerQueueListener listener) throws IOException;

	void emitTopicMessage(String topic, String message);
}
