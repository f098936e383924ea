package com.sap.cds;

import com.sap.cds.reflect.CdsModel;

/**
 * Opens {@link CdsDataStore data stores} on a model.
 */
public interface CdsDataStoreConnector {

	/**
	 * Connects with a default session context.
	 */
	CdsDataStore connect();

	CdsDataStore connect(SessionContext session);

	CdsModel reflect();

	/**
	 * Features of a data store. By default every feature is supported.
	 */
	interface Capabilities {

		Capabilities ALL = new Capabilities() {};

		default boolean supportsLock() {
			return true;
		}

		default boolean supportsViewsWithParameters() {
			return true;
		}
	}
}
