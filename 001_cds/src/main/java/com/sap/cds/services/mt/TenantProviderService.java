package com.sap.cds.services.mt;

import com.sap.cds.services.Service;

import java.util.List;

/**
 * Represents an adapter to provide existing tenants.
 * <p>
 * One <code>TenantProviderService</code> per consumed tenant provider can be
 * registered. The <code>READ_TENANTS</code> event is issued on the registered
 * <code>TenantProviderService</code>. An annotated event handler can be
 * registered and its function needs to return a list of all existing tenants.
 */
public interface TenantProviderService extends Service {

	/**
	 * The name of the default tenant provider.
	 */
	public static final String DEFAULT_NAME = "TenantProviderService$Default";

	/**
	 * Name of an event which determines existing tenants.
	 */
	public static final String EVENT_READ_TENANTS = "READ_TENANTS";

	/**
	 * Reads the existing tenants by issuing a {@link #EVENT_READ_TENANTS} event.
	 * 
	 * @return the list of existing tenants.
	 */
	List<String> readTenants();

}
