package com.sap.cds.feature.messaging;

/**
 * Receives the messages of a broker queue.
 */
@FunctionalInterface
public interface MessagingBrokerQueueListener {

	void receivedMessage(String message);
}
