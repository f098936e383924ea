package com.sap.cds.services.cds;

/**
 * {@link ApplicationService Application services} represent building blocks of application logic that are exposed to 
 * clients and the rest of the world based on different protocols, such as HTTP or any other messaging system. 
 * Application services can be used to provide application logic and expose this application logic via CDS.
 * 
 * A CDS service which is listed as application service is automatically exposed, but applications may advertise 
 * intentionally not exposed functions. Therefore both types of services are distinguished.
 * 
 * Implement this interface to have a service which is exposed via CAP and accessible via protocol adapters such
 * as the OData or REST adapter.
 */
public interface ApplicationService extends CdsService {

}
