/*
 * An expand built from a structured type, keeping its type parameter.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnExpand;

public interface Expand<T> extends CqnExpand {
}
