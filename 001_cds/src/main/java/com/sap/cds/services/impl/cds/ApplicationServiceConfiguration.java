/*
 * Registers one ApplicationServiceImpl for each service in the runtime's CDS model, skipping
 * services that DraftUtils reports as draft-enabled. It also registers the shared application
 * event handlers once, provided the model has at least one service. The handlers are registered
 * regardless of which services were skipped.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.DraftUtils;

/**
 * Configuration class to automatically create {@link ApplicationService} based on the provided CSN model.
 *
 */
public class ApplicationServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		CdsModel model = configurer.getCdsRuntime().getCdsModel();

		// Draft-enabled services are filtered out, so this configuration creates no service object
		// for them.
		model.services()
				.filter(s -> !DraftUtils.isDraftEnabled(s.getQualifiedName(), model))
				.map(s -> new ApplicationServiceImpl(s.getQualifiedName()))
				.forEach(configurer::service);
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		long serviceNumber = configurer.getCdsRuntime().getCdsModel().services().count();
		// With zero services, no handler is registered at all.
		if (serviceNumber > 0) {
			configurer.eventHandler(new ApplicationDefaultOnHandler());
			configurer.eventHandler(new AuthorizationHandler());
			configurer.eventHandler(new CapabilitiesHandler());
			configurer.eventHandler(new SingletonHandler());
			configurer.eventHandler(new ReadOnlyHandler());
			configurer.eventHandler(new MandatoryHandler());
			configurer.eventHandler(new RangeAssertionHandler());
			configurer.eventHandler(new FormatAssertionHandler(configurer.getCdsRuntime()));
			configurer.eventHandler(new EnumAssertionHandler());
			// ImplicitSortingHandler is added only while the implicit-sorting query property is
			// enabled.
			if (Properties.getCds().getQuery().getImplicitSorting().isEnabled()) {
				configurer.eventHandler(new ImplicitSortingHandler());
			}
		}
	}

}
