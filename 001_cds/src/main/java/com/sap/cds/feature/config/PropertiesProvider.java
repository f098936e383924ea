package com.sap.cds.feature.config;

import com.sap.cds.feature.Feature;

/**
 * Provides the configuration: typed sections and single values by key.
 */
public interface PropertiesProvider extends Feature {

	/**
	 * @param section the section, e.g. "cds"
	 * @param clazz the POJO class of the section
	 * @return the section bound to the class
	 */
	<T> T bindPropertyClass(String section, Class<T> clazz);

	/**
	 * @param key the dotted key, e.g. "cds.model.csnPath"
	 * @param defaultValue returned if the key has no value
	 * @return the value of the key
	 */
	String getProperty(String key, String defaultValue);

	/**
	 * @param key the dotted key
	 * @param clazz the type the value is converted to
	 * @param defaultValue returned if the key has no value
	 * @return the converted value of the key
	 */
	<T> T getProperty(String key, Class<T> clazz, T defaultValue);

	/**
	 * @param key the dotted key
	 * @return the value of the key, or {@code null}
	 */
	default String getProperty(String key) {
		return getProperty(key, (String) null);
	}
}
