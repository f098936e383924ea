package com.sap.cds.impl.builder.model;

/**
 * Base of values computed by an arithmetic operator. Such values are not allowed in IN lists.
 */
public abstract class ArithmeticExpression<T> extends AbstractValue<T> {
}
