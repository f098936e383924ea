/*
 * A participant that a closing change set completes or cancels; its own cancel mark forces
 * cancellation.
 */
package com.sap.cds.services.impl.changeset;

public interface ChangeSetMember {

	String getName();

	void cancel();

	void complete();

	boolean isMarkedForCancel();
}
