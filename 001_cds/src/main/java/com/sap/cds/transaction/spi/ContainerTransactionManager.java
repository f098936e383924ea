package com.sap.cds.transaction.spi;

import com.sap.cds.transaction.TransactionManager;

/**
 * A {@link TransactionManager} that also demarcates its transactions.
 */
public interface ContainerTransactionManager extends TransactionManager {

	void begin();

	void commit();

	void rollback();

	boolean isRollbackOnly();

}
