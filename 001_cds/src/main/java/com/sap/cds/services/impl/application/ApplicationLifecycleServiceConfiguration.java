/*
 * Contributes to runtime setup in two steps: services adds an ApplicationLifecycleServiceImpl
 * under a fixed default name, and eventHandlers adds ApplicationLifecycleDefaultOnHandler.
 */
package com.sap.cds.services.impl.application;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Registers the default application lifecycle service and its default on handler.
 */
public class ApplicationLifecycleServiceConfiguration implements CdsRuntimeConfiguration {

    @Override
    public void services(CdsRuntimeConfigurer configurer) {
        configurer.service(new ApplicationLifecycleServiceImpl("ApplicationLifecycleService$Default"));
    }

    @Override
    public void eventHandlers(CdsRuntimeConfigurer configurer) {
        // Handler instance with the default on order for the lifecycle events.
        configurer.eventHandler(new ApplicationLifecycleDefaultOnHandler());
    }
}
