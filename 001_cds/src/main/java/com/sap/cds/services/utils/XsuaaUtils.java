/*
 * Returns the platform service bindings tagged "xsuaa", narrowed to those whose instance name
 * matches the configured XSUAA service name ignoring case, when a name is configured. Without a
 * name all tagged bindings are returned; the list is empty when none match.
 */
package com.sap.cds.services.utils;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.feature.platform.ServiceBinding;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility to handle XSUAA services
 */
public class XsuaaUtils {

	public static List<ServiceBinding> getXsuaaServiceBindings() {
		
		Stream<ServiceBinding> xsuaaBindings = PlatformEnvironment.INSTANCE.getServiceBindings()
				.filter(b -> b.getTags().contains("xsuaa"));
		

		String xsuaaServiceName = Properties.getCds().getSecurity().getXsuaa().getServiceName();
		
		if (!StringUtils.isEmpty(xsuaaServiceName)) {
			xsuaaBindings = xsuaaBindings.filter(b -> xsuaaServiceName.equalsIgnoreCase(b.getServiceInstanceName()));
		}

		return xsuaaBindings.collect(Collectors.toList());
	} 
	
	
}
