/*
 * A parameter that is also a typed value for building predicates.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnParameter;

public interface Parameter<T> extends Value<T>, CqnParameter {
}
