package com.sap.cds.transaction;

/**
 * The view of a transaction that the data store needs: whether one is active, and marking it to
 * be rolled back.
 */
public interface TransactionManager {

	boolean isActive();

	void setRollbackOnly();

}
