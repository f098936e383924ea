package com.sap.cds.feature;

/**
 * A plug-in of the CDS runtime, found through the {@link java.util.ServiceLoader} mechanism.
 */
public interface Feature {

	/**
	 * @return a readable name of the feature
	 */
	String getFeatureName();

	/**
	 * An inactive feature is not used.
	 *
	 * @return {@code true} if the feature can be used
	 */
	boolean isActiveFeature();
}
