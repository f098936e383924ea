/*
 * Builds a CQN delete from an entity type plus at most one where predicate, and serves as the
 * finished CqnDelete itself. Static factories accept a structured type, an entity class proxied
 * into one, a type ref or an entity name, each ending in the same private constructor. copy
 * rebuilds a delete from another, passing its ref and filter through a CqnModifier. toJson writes
 * an object keyed DELETE holding from and, when set, where.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class DeleteBuilder<T extends StructuredType<?>> extends AbstractJSONizable implements Delete<T> {

	private final T entity;
	/**
	 * Null means no filter; each where variant assigns this field, so a later call replaces an
	 * earlier filter instead of combining with it.
	 */
	private CqnPredicate where;

	private DeleteBuilder(T entity) {
		this.entity = entity;
	}

	public static <T extends StructuredType<?>> DeleteBuilder<T> from(T entity) {
		return new DeleteBuilder<>(entity);
	}

	public static <T extends StructuredType<T>> DeleteBuilder<T> from(Class<T> entity) {
		return from(StructuredTypeProxy.create(entity));
	}

	public static DeleteBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return from(StructuredTypeImpl.structuredType(ref));
	}

	public static DeleteBuilder<StructuredType<?>> from(String entityName) {
		return from(StructuredTypeRefImpl.typeRef(entityName));
	}

	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete) {
		return copy(delete, ExpressionVisitor.COPY);
	}

	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete, CqnModifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(delete.ref(), modifier);
		DeleteBuilder<StructuredType<?>> copy = from(ref);
		// The filter is copied first and then handed to modifier.where, so a modifier can change
		// or drop it; a delete without a filter passes null to modifier.where.
		copy.where =  modifier.where(ExpressionVisitor.copy(delete.where(), modifier));
		return copy;
	}

	/**
	 * The function receives the entity's type and the predicate it returns becomes the filter.
	 */
	@Override
	public DeleteBuilder<T> where(Function<T, CqnPredicate> xpr) {
		where(xpr.apply((T) entity.getType()));
		return this;
	}

	/**
	 * matching and byId go through where(CqnPredicate), so they also replace any earlier filter.
	 */
	@Override
	public DeleteBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public DeleteBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public DeleteBuilder<T> where(CqnPredicate pred) {
		this.where = pred;
		return this;
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("from", ref());
		where().ifPresent(w -> cqn.put("where", w));
		return Jsonizer.object("DELETE", cqn).toJson();
	}

	/**
	 * Returns the builder itself, so changes made to the builder later also show in the built
	 * statement.
	 */
	public CqnDelete build() {
		return this;
	}

	/**
	 * The ref is derived from the entity on each call rather than stored.
	 */
	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}
}
