package com.sap.cds.impl;

/**
 * A value, such as an expanded association, that is loaded on first access.
 */
public interface Lazy {

	void load();

	boolean isLoaded();

	/**
	 * Loads if needed and returns a copy of the loaded data.
	 */
	Object loadData();

}
