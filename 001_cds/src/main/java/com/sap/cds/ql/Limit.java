/*
 * A limit that can be set again to rows and offset.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLimit;

public interface Limit extends CqnLimit {

	Limit limit(long rows, long offset);
}
