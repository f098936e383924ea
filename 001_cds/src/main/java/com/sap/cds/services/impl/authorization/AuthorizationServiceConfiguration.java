/*
 * Wires authorization into the runtime. services() adds the service under its default name, and
 * eventHandlers() adds its default ON handler, which receives the runtime from the configurer.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Registers the default authorization service and its default on handler.
 */
public class AuthorizationServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new AuthorizationServiceImpl(AuthorizationService.DEFAULT_NAME));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new AuthorizationDefaultOnHandler(configurer.getCdsRuntime()));
	}

}
