/*
 * Registers the default messaging service, MessagingService$Default, with its sending handler and
 * the handler that connects brokers and sets up queues at startup.
 */
package com.sap.cds.services.impl.messaging;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public class MessagingServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new MessagingServiceImpl("MessagingService$Default"));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new MessagingDefaultOnHandler()).eventHandler(new MessagingInitilizationHandler());
	}
}
