package com.sap.cds.feature.services;

/**
 * Represents a service. This can either be a local service provided by the application or a remote service.
 */
public interface ServiceDescriptor {
    /**
     * The name of the service.
     *
     * @return Service name
     */
    public String getServiceName();

    /**
     * Returns the type that is used within the application to call the service
     * @return the class that should be used
     */
    public Class<?> getConnectedType();
}
