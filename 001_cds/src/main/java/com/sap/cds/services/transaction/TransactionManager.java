package com.sap.cds.services.transaction;

/**
 * A transaction manager that takes part in change sets: the change set completes its transaction
 * with commit and cancels it with rollback.
 */
public interface TransactionManager {

	/**
	 * @return the name under which the transaction is a member of a change set
	 */
	String getName();

	void begin();

	void commit();

	void rollback();

	boolean isActive();

	void setRollbackOnly();

	boolean isRollbackOnly();

}
