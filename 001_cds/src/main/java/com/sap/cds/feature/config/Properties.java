package com.sap.cds.feature.config;

import com.sap.cds.feature.config.local.DefaultPropertiesProvider;
import com.sap.cds.feature.config.pojo.CdsProperties;

import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

/**
 * Access to the configuration. The first active {@link PropertiesProvider} registered through
 * ServiceLoader is used, otherwise the {@link DefaultPropertiesProvider}.
 */
public class Properties {

	private static final PropertiesProvider provider = StreamSupport
			.stream(ServiceLoader.load(PropertiesProvider.class, Properties.class.getClassLoader()).spliterator(), false)
			.filter(PropertiesProvider::isActiveFeature).findFirst().orElseGet(DefaultPropertiesProvider::new);

	private static final CdsProperties cds = provider.bindPropertyClass("cds", CdsProperties.class);

	private Properties() {
	}

	/**
	 * @return the "cds" section, never {@code null}
	 */
	public static CdsProperties getCds() {
		return cds;
	}

	/**
	 * @return the provider in use, e.g. to read single values by key
	 */
	public static PropertiesProvider getProvider() {
		return provider;
	}
}
