/*
 * Defines what the data store needs from a backing client: preparing a CQN statement, running it
 * as a query that yields a ResultBuilder, or as a batch update that returns one count per
 * parameter map, plus session and capability access.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.ResultBuilder;
import com.sap.cds.SessionContext;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.List;
import java.util.Map;

public interface ConnectedClient {

	PreparedCqnStatement prepare(CqnStatement stmt);

	ResultBuilder executeQuery(PreparedCqnStatement st, Map<String, Object> parameterValues,
			CdsDataStore service, boolean doLock);

	int[] executeUpdate(PreparedCqnStatement st, List<Map<String, Object>> parameterValuesList);

	@Deprecated
	void setContextVariable(String eventName, String eventValue);

	void setSessionContext(SessionContext session);

	CdsDataStoreConnector.Capabilities capabilities();

}
