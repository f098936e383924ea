package com.sap.cds.feature.platform;

import java.util.List;
import java.util.Map;

/**
 * Representation of the services available via VCAP.
 *
 */
public interface ServiceBinding {
	/**
	 * The name of the service instance.
	 *
	 * @return the name.
	 */
	String getServiceInstanceName();

	/**
	 * The actual service. Depending on the kind of service this will also represent an alternative
	 * name for the service instance itself.
	 *
	 * @return the service name.
	 */
	String getService();

	/**
	 * The plan used to create the service instance.
	 *
	 * @return the plan name.
	 */
	String getServicePlan();

	/**
	 * The tags provided for this service binding.
	 *
	 * @return the tags.
	 */
	List<String> getTags();

	/**
	 * The additional credential information for this service binding.
	 *
	 * @return the credential details.
	 */
	Map<String, Object> getCredentials();

	/**
	 * A user friendly name of the service binding.
	 *
	 * @return the name.
	 */
	String getLabel();
}
