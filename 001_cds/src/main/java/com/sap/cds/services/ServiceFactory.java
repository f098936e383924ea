/*
 * A single loaded factory creates services by name, optionally given a second Service, as
 * ServiceDelegator does.
 */
package com.sap.cds.services;

import com.sap.cds.Cds4jServiceLoader;

public interface ServiceFactory {
	static final ServiceFactory INSTANCE = Cds4jServiceLoader.load(ServiceFactory.class);
	
	Service create(String name);
	
	Service create(String name, Service eventDispatcher);
}
