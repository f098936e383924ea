package com.sap.cds.feature;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.messaging.MessagingBrokerConnector;

import java.util.stream.Stream;

/**
 * Gives the features the runtime uses: the properties provider and the active messaging broker
 * connectors.
 */
public class FeatureLoader {

	private FeatureLoader() {
	}

	public static Stream<Feature> loadedFeatures() {
		return Stream.concat(Stream.of(Properties.getProvider()), MessagingBrokerConnector.INSTANCES.stream());
	}
}
