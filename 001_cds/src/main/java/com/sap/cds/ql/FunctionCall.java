/*
 * A function call that is also a typed value for building predicates.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;

public interface FunctionCall<T> extends Value<T>, CqnFunc {
}
