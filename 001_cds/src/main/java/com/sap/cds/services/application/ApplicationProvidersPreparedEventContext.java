package com.sap.cds.services.application;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

@EventName(ApplicationLifecycleService.EVENT_APPLICATION_LIFECYCLE_PROVIDERS)
public interface ApplicationProvidersPreparedEventContext extends EventContext {

	/**
	 * 
	 * @return A ApplicationProvidersPreparedEventContext
	 */
	static ApplicationProvidersPreparedEventContext create() {
		return EventContext.create(ApplicationProvidersPreparedEventContext.class, null);
	}

	@Override
	ApplicationLifecycleService getService();

	/**
	 * @return the configurer, with which handlers can add providers to the runtime
	 */
	CdsRuntimeConfigurer getCdsRuntimeConfigurer();

	void setCdsRuntimeConfigurer(CdsRuntimeConfigurer configurer);

}
