package com.sap.cds.services.changeset;

/**
 * The change set context allows the control of and reaction to a modification group, which is
 * either meant to be successfully persisted as a whole or none of its modifications should persist
 * if an error occurs.
 *
 * Use this to register for notification in case of {@code rollback} or {@code commit}.
 * 
 * @see com.sap.cds.services.EventContext#getChangeSetContext()
 */
public interface ChangeSetContext {

	/**
	 * Checks whether a change set context is active for the current thread.
	 *
	 * @return true if there is an active change set context
	 */
	public static boolean isActive() {
		// The lookup is done by the accessor loaded once through the service loader, so this
		// interface holds no thread state itself.
		return ChangeSetContextAccessor.INSTANCE.isActive();
	}

	/**
	 * Retrieves the current change set.
	 * 
	 * @return the current change set
	 * @see #isActive()
	 */
	public static ChangeSetContext getCurrent() {
		// Callers should check isActive() first. What is returned when no change set is active
		// depends on the accessor implementation.
		return ChangeSetContextAccessor.INSTANCE.getCurrent();
	}

	/**
	 * For debugging, logging and test purposes it can be handy to have an identifier.
	 * 
	 * @return an identifier of the change set context
	 */
    public int getId();

    /**
     * Marks the change set to be cancelled.
     */
    public void markForCancel();

    /**
     * This can be used to prematurely stop processing if it is necessary to call {@link #markForCancel()}
     * during processing.
     * 
     * @return true if marked for cancel
     */
    public boolean isMarkedForCancel();

    /**
     * Add a callback to be invoked when a particular phase of the changeset's lifetime is reached.
     *
     * @param listener the listener to be informed of changeset life cycle events.
     */
    public void register(ChangeSetListener listener);

}
