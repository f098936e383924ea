package com.sap.cds.services.impl.messaging;

import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.ServiceName;

@ServiceName("ApplicationLifecycleService$Default")
public class MessagingInitilizationHandler implements EventHandler {
	/**
	 * Connecting starts here but runs on its own thread, so this handler returns without waiting
	 * for it.
	 */
	@Before(event = "APPLICATION_LIFECYCLE_PREPARED")
	public void initializeConnectors() {
		MessagingInitializer.initializeConnectors();
	}
}
