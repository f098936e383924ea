package com.sap.cds.services.changeset;

/**
 * Listener to the end of a change set. Both callbacks do nothing by default.
 */
public interface ChangeSetListener {

	/**
	 * Called before the members of the change set are completed or cancelled. A ServiceException
	 * thrown here cancels the change set.
	 */
	default void beforeClose() {
	}

	/**
	 * @param completed true if the change set was completed, false if it was cancelled
	 */
	default void afterClose(boolean completed) {
	}

}
