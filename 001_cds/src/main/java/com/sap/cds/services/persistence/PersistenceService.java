package com.sap.cds.services.persistence;

import com.sap.cds.CdsDataStore;
import com.sap.cds.services.cds.CdsService;

/**
 * Represents the service abstraction of a database. In addition to the {@link CdsService} API,
 * it enables the back door to the {@link CdsDataStore}.
 */
public interface PersistenceService extends CdsService {

	/**
	 * The name of the default persistence service.
	 */
	public static final String DEFAULT_NAME = "PersistenceService$Default";

	/**
	 * Gets a CDS data store for a given persistence service.
	 *
	 * @return the CDS data store for the given persistence service
	 */
	@Deprecated
	CdsDataStore getCdsDataStore();

}
