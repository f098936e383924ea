package com.sap.cds.services.impl.persistence;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsServiceUtils;

/**
 * Attaches to the default application lifecycle service, so loading runs while the application is
 * being prepared.
 */
@ServiceName("ApplicationLifecycleService$Default")
public class CsvInitializationHandler implements EventHandler {

	/** One way to initialize the database after applying CDS model to it.
	 * If the CSV initialization mode is set, it will fill all entities with CSV data (if matches the entity name)
	 * Valid initialization modes:
	 *   - always: Always fill database with CSV data
	 *   - embedded: Fill database with CSV data, only if embedded database is configured
	 */
	@Before
	public void initalizeDatabase(ApplicationPreparedEventContext context) {
		String csvInitMode = Properties.getCds().getDataSource().getCsvInitializationMode();
		// "always" loads regardless of database type. "embedded" loads only when the embedded flag
		// is true. Any other mode, including null, loads nothing.
		if ("always".equals(csvInitMode)
				|| ("embedded".equals(csvInitMode) && Properties.getCds().getDataSource().getEmbedded())) {
			// Data goes through the default persistence service and is matched against the model
			// from the event context.
			CsvDataLoader loader = new CsvDataLoader(CdsServiceUtils.getDefaultPersistenceService(context), context.getModel());
			loader.load();
		}
	}

}
