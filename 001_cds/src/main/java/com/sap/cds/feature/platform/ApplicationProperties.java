package com.sap.cds.feature.platform;

/**
 * Properties of the application on the platform.
 */
public interface ApplicationProperties {

	/**
	 * @return the name of the application, never {@code null}
	 */
	String getApplicationName();

	/**
	 * @return the id of the application, never {@code null}
	 */
	String getApplicationId();
}
