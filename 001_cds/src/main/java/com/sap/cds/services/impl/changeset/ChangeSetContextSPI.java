/*
 * Internal view of a change set context: member registration, a shared data store, beforeClose
 * triggering, and a close usable in try-with-resources without checked exceptions.
 */
package com.sap.cds.services.impl.changeset;

import com.sap.cds.CdsDataStore;
import com.sap.cds.services.changeset.ChangeSetContext;

public interface ChangeSetContextSPI extends ChangeSetContext, AutoCloseable {

	void register(ChangeSetMember member);

	boolean hasChangeSetMember(String name);

	void setCdsDataStore(CdsDataStore cdsDataStore);

	CdsDataStore getCdsDataStore();

	void triggerBeforeClose();

	@Override
	void close();

	boolean isClosed();
}
