package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Locks the selected rows for update.
 */
public interface CqnLock {

	/**
	 * Seconds to wait for the lock, empty to use the default of the data store.
	 */
	Optional<Integer> timeout();

}
