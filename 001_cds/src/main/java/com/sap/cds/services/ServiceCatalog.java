package com.sap.cds.services;

import java.util.stream.Stream;

/**
 * Read access to the registered services. Lookups return null for an unknown name or a service of
 * another type.
 */
public interface ServiceCatalog {

	Service getService(String name);

	<S extends Service> S getService(Class<S> serviceClass, String name);

	Stream<Service> getServices();

	<S extends Service> Stream<S> getServices(Class<S> serviceClass);

}
