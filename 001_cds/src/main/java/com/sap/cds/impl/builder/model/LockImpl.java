package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnLock;

import java.util.Optional;

/**
 * A row lock; without a timeout the lock waits as long as the database does.
 */
public class LockImpl implements CqnLock {

	private Integer timeout;

	/**
	 * The timeout in seconds.
	 */
	public LockImpl timeout(int seconds) {
		this.timeout = seconds;
		return this;
	}

	@Override
	public Optional<Integer> timeout() {
		return Optional.ofNullable(timeout);
	}
}
