package com.sap.cds.services.impl.messaging;

import com.sap.cds.feature.messaging.MessagingBrokerConnector;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.messaging.message.CdsMessage;
import com.sap.cds.services.impl.messaging.message.JsonMessage;
import com.sap.cds.services.impl.messaging.message.StringMessage;
import com.sap.cds.services.messaging.MessageQueue;
import com.sap.cds.services.runtime.CdsRuntime;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("ApplicationLifecycleService$Default")
public class MessagingInitilizationHandler implements EventHandler {
	private static final Logger logger = LoggerFactory.getLogger(MessagingInitilizationHandler.class);

	/**
	 * Connecting starts here but runs on its own thread, so this handler returns without waiting
	 * for it. The queues of the model's services are set up at every connector after that.
	 */
	@Before(event = "APPLICATION_LIFECYCLE_PREPARED")
	public void initializeConnectors(EventContext context) {
		MessagingInitializer.initializeConnectors();
		CdsRuntime runtime = context.getCdsRuntime();
		MessageQueueRegistry registry = new MessageQueueRegistry(runtime.getCdsModel());
		MessagingInitializer.runAfterConnectorsInitialization("Initialize-Messaging-Queues", () -> MessagingBrokerConnector.INSTANCES.forEach(connector -> registry.forEachQueue(queue -> {
			try {
				connector.createQueue(queue.getName());
				// The listener comes before the subscriptions: the file-based broker needs one for every subscribed queue.
				connector.registerQueueListener(queue.getName(), message -> received(runtime, queue, message));
				String namespace = queue.hasOwnNamespace() ? "" : connector.getNamespace();
				for (String topic : queue.getTopics()) {
					connector.createQueueSubscription(queue.getName(), namespace + topic);
				}
			} catch (IOException e) {
				logger.warn("Could not create queue '{}' at '{}' broker", queue.getName(), connector.getFeatureName(), e);
			}
		})));
	}

	/**
	 * A received message is emitted on the queue's service in the format of the queue's type (S4HANA as JSON).
	 * It comes from no user's request, so it runs as the privileged user.
	 */
	private static void received(CdsRuntime runtime, MessageQueue queue, String message) {
		EventContext context;
		switch (queue.getType()) {
		case CDS:
			context = CdsMessage.parse(message).toCdsMessageEventContext();
			break;
		case STRING:
			context = new StringMessage(message).toStringMessageEventContext();
			break;
		default:
			context = new JsonMessage(message).toJsonMessageEventContext();
		}
		runtime.requestContext().privilegedUser().run(rc -> {
			runtime.getServiceCatalog().getService(queue.getService()).emit(context);
		});
	}
}
