package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

/**
 * A value that builds predicates and select list items.
 */
public interface Value<T> extends CqnValue {

	/**
	 * A CqnValue argument is compared as is, any other object as a literal and null as the null
	 * value.
	 */
	Predicate eq(T value);

	Predicate eq(CqnValue value);

	Predicate isNull();

	Predicate isNotNull();

	Predicate contains(CqnValue term, boolean caseInsensitive);

	CqnSelectListValue as(String alias);

	CqnSelectListValue withoutAlias();

	/**
	 * Sets the CDS type name, e.g. "cds.String"; null removes it.
	 */
	Value<?> type(String cdsType);

	<U> Value<U> type(Class<U> javaType);

	<U> Value<U> type(CdsBaseType cdsType);
}
