/*
 * Factory from which CdsDataStoreImpl creates its ConnectedClient, once per store.
 */
package com.sap.cds.impl;

public interface ConnectedDataStoreConnector {

	ConnectedClient create();
}
