package com.sap.cds.impl;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;

/**
 * Each check throws on failure and returns nothing; callers run it before preparing the statement.
 */
public interface CqnValidator {

	/**
	 * @throws CqnValidationException
	 */
	void validate(CqnSelect query);

	/**
	 * @throws CqnValidationException
	 */
	void validate(CqnSelect query, CdsDataStoreConnector.Capabilities capabilities);

	/**
	 * @throws CqnValidationException if invalid insert
	 */
	void validate(CqnInsert insert);

	/**
	 * @throws CqnValidationException if invalid update
	 */
	void validate(CqnUpdate update);

	/**
	 * @throws CqnValidationException
	 */
	void validate(CqnDelete delete);

}
