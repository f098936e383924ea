package com.sap.cds.services.impl.utils;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.impl.ServiceSPI;

/**
 * Service utilities of the services runtime.
 */
public class CdsServiceUtils {

	private CdsServiceUtils() {
	}

	/**
	 * Unwraps ServiceDelegators down to the service that holds handlers and runtime. Returns null
	 * for null or for a service without SPI.
	 */
	public static ServiceSPI getServiceSPI(Service service) {
		while (service instanceof ServiceDelegator) {
			service = ((ServiceDelegator) service).getDelegatedService();
		}
		return service instanceof ServiceSPI ? (ServiceSPI) service : null;
	}

}
