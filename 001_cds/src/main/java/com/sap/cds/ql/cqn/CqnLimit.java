package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

import java.util.Optional;

/**
 * Limit of rows with an optional offset.
 */
public interface CqnLimit extends JSONizable {

	/**
	 * The number of rows as a value.
	 */
	CqnValue limit();

	/**
	 * The offset as a value, empty if there is none.
	 */
	Optional<CqnValue> offset();

	/**
	 * The number of rows.
	 */
	long top();

	/**
	 * The number of rows skipped, 0 if there is no offset.
	 */
	long skip();

}
