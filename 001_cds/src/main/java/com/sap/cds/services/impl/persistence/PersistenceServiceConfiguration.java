package com.sap.cds.services.impl.persistence;

import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * Registers the handlers that serve every persistence service: managed elements, and the CSV
 * initialization of the database when the application is prepared. The persistence service itself
 * comes from a configuration such as {@link JdbcPersistenceServiceConfiguration}.
 */
public class PersistenceServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		configurer.eventHandler(new ManagedAspectHandler());
		configurer.eventHandler(new CsvInitializationHandler());
	}

}
