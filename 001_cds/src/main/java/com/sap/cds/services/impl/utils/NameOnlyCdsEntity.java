/*
 * A CdsEntity that carries only a qualified name. getQualifiedName returns the name given to the
 * constructor, and every other method throws UnsupportedOperationException. Code that inspects its
 * elements, associations, annotations, flags, query, parameters, actions or functions therefore
 * fails at runtime, so an instance can be passed only where nothing but the name is read.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;

import java.util.Optional;
import java.util.stream.Stream;

public class NameOnlyCdsEntity implements CdsEntity {

	/**
	 * The only state; the constructor does not reject null, so getQualifiedName can return null.
	 */
	private final String entityName;

	public NameOnlyCdsEntity(String entityName) {
		this.entityName = entityName;
	}

	@Override
	public CdsElement getElement(String name) {
		// Throws instead of returning null or an empty Optional, so a caller cannot mistake this
		// for an entity that simply has no such element.
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<CdsElement> findElement(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CdsElement getAssociation(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<CdsElement> findAssociation(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stream-returning methods also throw rather than yield an empty stream.
	 */
	@Override
	public Stream<CdsElement> elements() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getQualifiedName() {
		return entityName;
	}

	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The boolean flags throw rather than default to false, so a caller cannot treat this as a
	 * plain, non-abstract entity.
	 */
	@Override
	public boolean isAbstract() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isView() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isProjection() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<CqnSelect> query() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Stream<CdsParameter> params() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Stream<CdsAction> actions() {
		throw new UnsupportedOperationException();
	}

	@Override
	public CdsAction getAction(String actionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<CdsAction> findAction(String actionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Stream<CdsFunction> functions() {
		throw new UnsupportedOperationException();
	}

	@Override
	public CdsFunction getFunction(String functionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<CdsFunction> findFunction(String functionName) {
		throw new UnsupportedOperationException();
	}

}
