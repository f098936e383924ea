package com.sap.cds.services.impl.transaction;

import com.sap.cds.services.transaction.TransactionManager;
import com.sap.cds.transaction.spi.ContainerTransactionManager;

/**
 * Adapts a {@link ContainerTransactionManager}, such as the JDBC
 * {@link com.sap.cds.transaction.impl.LocalTransactionManager}, to the services
 * {@link TransactionManager}.
 */
public class LocalTransactionManager implements TransactionManager {

	private final ContainerTransactionManager txMgr;
	private final String name;

	public LocalTransactionManager(ContainerTransactionManager txMgr) {
		this.txMgr = txMgr;
		// one name per wrapped manager, so change sets tell managers apart
		this.name = LocalTransactionManager.class.getName() + "@" + Integer.toHexString(System.identityHashCode(txMgr));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void begin() {
		txMgr.begin();
	}

	@Override
	public void commit() {
		txMgr.commit();
	}

	@Override
	public void rollback() {
		txMgr.rollback();
	}

	@Override
	public boolean isActive() {
		return txMgr.isActive();
	}

	@Override
	public void setRollbackOnly() {
		txMgr.setRollbackOnly();
	}

	@Override
	public boolean isRollbackOnly() {
		return txMgr.isRollbackOnly();
	}

}
