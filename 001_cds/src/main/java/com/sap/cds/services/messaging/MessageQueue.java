package com.sap.cds.services.messaging;

import com.sap.cds.services.messaging.message.MessageType;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Event definition describing the annotation based semantics of
 * a queue in the {@link com.sap.cds.reflect.CdsModel}. 
 */
public interface MessageQueue {
	
	/**
	 * Gets the filter topics of the message queue.
	 *
	 * @return List of topics
	 */
	List<String> getTopics();
	
	/**
	 * Iterates over all filter topics of the message queue. 
	 * 
	 * @param topicConsumer the consumer function
	 */
	void forEachTopic(Consumer<String> topicConsumer);
	
	/**
	 * Adds topics to the filter topics of the message queue.
	 *
	 * @param topics List of topics
	 */
	void addTopics(Set<String> topics);
	
	/**
	 * Adds a topic to the filter topics of the message queue.
	 *
	 * @param topic the topic
	 */
	void addTopic(String topic);
	
	/**
	 * Message queue name
	 *
	 * @return the queue name
	 */
	String getName();
	
	/**
	 * Optional service instance name
	 *
	 * @return the service instance name
	 */
	String getService();
	
	/**
	 * Optional message queue type
	 *
	 * @return the message queue type
	 */
	MessageType getType();
	
	/**
	 * Optional own namespace flag
	 *
	 * @return the own namespace
	 */
	boolean hasOwnNamespace();
}
