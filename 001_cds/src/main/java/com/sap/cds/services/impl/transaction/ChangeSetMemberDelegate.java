package com.sap.cds.services.impl.transaction;

import com.sap.cds.services.impl.changeset.ChangeSetMember;
import com.sap.cds.services.transaction.TransactionManager;

/**
 * Makes the transaction of a {@link TransactionManager} a member of a change set: completing the
 * change set commits it, cancelling it rolls it back.
 */
public class ChangeSetMemberDelegate implements ChangeSetMember {

	private final TransactionManager txMgr;

	public ChangeSetMemberDelegate(TransactionManager txMgr) {
		this.txMgr = txMgr;
	}

	@Override
	public String getName() {
		return txMgr.getName();
	}

	@Override
	public void complete() {
		txMgr.commit();
	}

	/**
	 * A transaction that never began (its begin failed) has nothing to roll back.
	 */
	@Override
	public void cancel() {
		if (txMgr.isActive()) {
			txMgr.rollback();
		}
	}

	@Override
	public boolean isMarkedForCancel() {
		return txMgr.isActive() && txMgr.isRollbackOnly();
	}

}
