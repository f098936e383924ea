/*
 * Reports the change set bound to the calling thread by reading the top of ChangeSetContextImpl's
 * thread-local stack. A change set is active whenever that stack is non-empty.
 */
package com.sap.cds.services.impl.changeset;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextAccessor;

public class ChangeSetContextAccessorImpl implements ChangeSetContextAccessor {

	@Override
	public boolean isActive() {
		return getCurrent() != null;
	}

	@Override
	public ChangeSetContext getCurrent() {
		return ChangeSetContextImpl.getCurrent();
	}
}
