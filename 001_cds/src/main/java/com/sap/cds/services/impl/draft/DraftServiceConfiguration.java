package com.sap.cds.services.impl.draft;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.DraftUtils;

/**
 * Creates a {@link DraftServiceImpl} for each service of the model that has draft-enabled
 * entities, and registers the draft handlers and the draft GC timer if there is one.
 */
public class DraftServiceConfiguration implements CdsRuntimeConfiguration {

	@Override
	public void services(CdsRuntimeConfigurer configurer) {
		CdsModel model = configurer.getCdsRuntime().getCdsModel();
		model.services()
				.filter(s -> DraftUtils.isDraftEnabled(s.getQualifiedName(), model))
				.map(s -> new DraftServiceImpl(s.getQualifiedName()))
				.forEach(configurer::service);
	}

	@Override
	public void eventHandlers(CdsRuntimeConfigurer configurer) {
		CdsModel model = configurer.getCdsRuntime().getCdsModel();
		if (model.services().anyMatch(s -> DraftUtils.isDraftEnabled(s.getQualifiedName(), model))) {
			configurer.eventHandler(new DraftHandler(configurer.getCdsRuntime()));
			configurer.eventHandler(new DraftGCTimerInitializer(configurer.getCdsRuntime()));
		}
	}

}
