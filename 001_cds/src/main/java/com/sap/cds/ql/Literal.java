/*
 * A literal that is also a typed value for building predicates.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLiteral;

public interface Literal<T> extends Value<T>, CqnLiteral<T> {
}
