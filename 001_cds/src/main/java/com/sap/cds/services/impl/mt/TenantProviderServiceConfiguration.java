/*
 * Runtime configuration hooks: services adds a tenant provider service under the default name, and
 * eventHandlers adds the default on handler for it. No other services or handlers are registered
 * here.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Registers the default tenant provider service and its default on handler.
 */
public class TenantProviderServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		configurer.service(new TenantProviderServiceImpl(TenantProviderService.DEFAULT_NAME));
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new TenantProviderDefaultOnHandler());
	}

}
