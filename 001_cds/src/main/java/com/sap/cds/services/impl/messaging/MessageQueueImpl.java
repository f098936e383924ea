/*
 * Describes one broker queue: its name, the service whose messages it delivers, the message format
 * and the topics it subscribes to. Topics live in a HashSet, so duplicates collapse and no order
 * is kept.
 */
package com.sap.cds.services.impl.messaging;

import com.sap.cds.services.messaging.MessageQueue;
import com.sap.cds.services.messaging.message.MessageType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class MessageQueueImpl implements MessageQueue {

	private String name;

	private String service;

	private Set<String> topics;

	private MessageType messageType;

	/**
	 * When true, topics already include a configured namespace, so the subscribing code does not
	 * prepend the connector's namespace.
	 */
	private boolean ownNameSpace;

	public MessageQueueImpl(String name, String service, MessageType type, boolean ownNameSpace) {
		this.name = name;
		this.service = service;
		this.messageType = type;
		this.topics = new HashSet<>();
		this.ownNameSpace = ownNameSpace;
	}

	@Override
	public boolean hasOwnNamespace() {
		return this.ownNameSpace;
	}

	@Override
	public List<String> getTopics() {
		// A new list is built on each call, so callers can change it without touching the set.
		return topics.stream().collect(Collectors.toList());
	}

	@Override
	public void forEachTopic(Consumer<String> action) {
		topics.forEach(action);
	}

	@Override
	public void addTopics(Set<String> newTopics) {
		this.topics.addAll(newTopics);
	}

	@Override
	public void addTopic(String topic) {
		this.topics.add(topic);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getService() {
		return this.service;
	}

	@Override
	public MessageType getType() {
		return this.messageType;
	}

}
