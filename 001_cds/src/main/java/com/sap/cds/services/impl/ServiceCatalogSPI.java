package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;

/**
 * Adds registration to the service catalog.
 */
public interface ServiceCatalogSPI extends ServiceCatalog {

	void register(Service service);

}
