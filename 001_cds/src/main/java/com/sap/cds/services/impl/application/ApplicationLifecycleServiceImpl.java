/*
 * Turns each stage of application start-up into an event on this service. Each method creates a
 * fresh context for its stage and emits it, so the handlers registered for that event do the work.
 */
package com.sap.cds.services.impl.application;

import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.application.ApplicationProvidersPreparedEventContext;
import com.sap.cds.services.application.ApplicationStartedEventContext;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Each lifecycle method emits its event. ApplicationLifecycleDefaultOnHandler completes them.
 */
public class ApplicationLifecycleServiceImpl extends ServiceDelegator implements ApplicationLifecycleService {

	public ApplicationLifecycleServiceImpl(String name) {
		super(name);
	}

	@Override
	public void applicationProviders(CdsRuntimeConfigurer runtimeConfigurer) {
		ApplicationProvidersPreparedEventContext context = ApplicationProvidersPreparedEventContext.create();
		// Handlers of the providers event reach the configurer only through this context, so it is
		// set before emit.
		context.setCdsRuntimeConfigurer(runtimeConfigurer);
		emit(context);
	}

	@Override
	public void applicationPrepared() {
		emit(ApplicationPreparedEventContext.create());
	}

	@Override
	public void applicationStarted() {
		emit(ApplicationStartedEventContext.create());
	}
}
