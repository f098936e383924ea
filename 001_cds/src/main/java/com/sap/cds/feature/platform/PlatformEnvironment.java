package com.sap.cds.feature.platform;

import com.sap.cds.feature.platform.local.DefaultPlatformEnvironment;

import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * The platform the application runs on.
 */
public interface PlatformEnvironment {

	/**
	 * The first implementation registered through ServiceLoader, otherwise the
	 * {@link DefaultPlatformEnvironment}.
	 */
	PlatformEnvironment INSTANCE = ServiceLoader.load(PlatformEnvironment.class, PlatformEnvironment.class.getClassLoader())
			.findFirst().orElseGet(DefaultPlatformEnvironment::new);

	ApplicationProperties getApplicationProperties();

	/**
	 * @return the service bindings of the application
	 */
	Stream<ServiceBinding> getServiceBindings();
}
