/*
 * Exposes the current thread's change set context through one instance obtained by service
 * loading.
 */
package com.sap.cds.services.changeset;

import com.sap.cds.Cds4jServiceLoader;

/**
 * Defines thread-local access to ChangeSetContexts.
 */
public interface ChangeSetContextAccessor {

	ChangeSetContextAccessor INSTANCE = Cds4jServiceLoader.load(ChangeSetContextAccessor.class);

	boolean isActive();

	ChangeSetContext getCurrent();
}
