/*
 * Reports, under the name "features", the names of the features FeatureLoader has loaded, as a
 * list, ignoring the requested detail level.
 */
package com.sap.cds.services.utils.info;

import com.sap.cds.feature.Feature;
import com.sap.cds.feature.FeatureLoader;

import java.util.List;
import java.util.stream.Collectors;

public class FeaturesInfo implements CdsInfo {

	public FeaturesInfo() {
	}
	
	@Override
	public String name() {
		return "features";
	}

	@Override
	public List<String> info(Details flavor) {
		return FeatureLoader.loadedFeatures().map(Feature::getFeatureName).collect(Collectors.toList());
	}

}
