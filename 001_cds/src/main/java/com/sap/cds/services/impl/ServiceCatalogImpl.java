/*
 * Keeps registered services in a concurrent map keyed by service name and answers lookups by name,
 * by type, or by both. Registration rejects a second service under a name already in use.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCatalogImpl implements ServiceCatalogSPI {

	private static final Logger logger = LoggerFactory.getLogger(ServiceCatalogImpl.class);

	private final Map<String, Service> registeredServices;

	public ServiceCatalogImpl() {
		this.registeredServices = new ConcurrentHashMap<>();
	}

	@Override
	public void register(Service service) {
		Objects.requireNonNull(service, "service is required");
		String serviceName = service.getName();

		// putIfAbsent makes the duplicate check and the insert one atomic step, so the first
		// registration under a name is kept. A null name makes the concurrent map throw
		// NullPointerException.
		if (registeredServices.putIfAbsent(serviceName, service) != null) {
			throw new ErrorStatusException(CdsErrorStatuses.DUPLICATE_SERVICE, serviceName);
		}

		logger.info("Registered service {}", serviceName);
	}

	@Override
	public Service getService(String name) {
		return registeredServices.get(name);
	}

	@Override
	public <S extends Service> Stream<S> getServices(final Class<S> serviceClass) {
		Objects.requireNonNull(serviceClass, "Class of the service is required");
		// Iteration order follows the map, not the order of registration.
		return registeredServices.values().stream().filter(s -> serviceClass.isInstance(s)).map(s -> (S) s);
	}

	@Override
	public <S extends Service> S getService(final Class<S> serviceClass, final String name) {
		Objects.requireNonNull(serviceClass, "Class of the service is required");
		Service service = getService(name);
		// Returns null both when the name is unknown and when the service registered under it has
		// another type.
		if ((service != null) && (serviceClass.isInstance(service))) {
			return (S) service;
		}
		return null;
	}

	@Override
	public Stream<Service> getServices() {
		return registeredServices.values().stream();
	}
}
