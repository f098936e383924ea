/*
 * Defines a service for the application lifecycle with one event name per step (providers,
 * prepared and started) and a method for each; only the providers step receives the runtime
 * configurer.
 */
package com.sap.cds.services.application;

import com.sap.cds.services.Service;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public interface ApplicationLifecycleService extends Service {
	
	String DEFAULT_NAME = "ApplicationLifecycleService$Default";

	String EVENT_APPLICATION_LIFECYCLE_PROVIDERS = "APPLICATION_LIFECYCLE_PROVIDERS";
	String EVENT_APPLICATION_LIFECYCLE_PREPARED = "APPLICATION_LIFECYCLE_PREPARED";
	String EVENT_APPLICATION_LIFECYCLE_STARTED = "APPLICATION_LIFECYCLE_STARTED";
	
	/**
	 * @param runtimeConfigurer the configurer of the CdsRuntime
	 */
	void applicationProviders(CdsRuntimeConfigurer runtimeConfigurer);
		
	void applicationPrepared();
	
	void applicationStarted();
	
}
