/*
 * Hands out data stores over one model: each connect builds a new CdsDataStoreImpl from the model,
 * the shared validator, the wrapped connector and a session, and the no-argument form supplies a
 * freshly built default SessionContext.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.SessionContext;
import com.sap.cds.reflect.CdsModel;

public abstract class AbstractDataStoreConnector implements CdsDataStoreConnector {

	private final CqnValidator cqnValidator;
	private final ConnectedDataStoreConnector connector;
	private final CdsModel cdsModel;

	public AbstractDataStoreConnector(CdsModel cdsModel, ConnectedDataStoreConnector connector) {
		// Built once per connector and shared by every store it connects.
		this.cqnValidator = new CqnValidatorImpl(cdsModel);
		this.connector = connector;
		this.cdsModel = cdsModel;
	}

	@Override
	public CdsDataStore connect() {
		return connect(SessionContext.create().build());
	}

	@Override
	public CdsModel reflect() {
		return cdsModel;
	}

	@Override
	public CdsDataStore connect(SessionContext session) {
		return new CdsDataStoreImpl(cdsModel, cqnValidator, connector, session);
	}
}
