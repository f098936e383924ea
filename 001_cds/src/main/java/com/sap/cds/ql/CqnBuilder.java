/*
 * Creates CQN statements: select, insert, upsert, update and delete each have overloads that take
 * a structured type ref, an entity name, a generated entity interface class or a CdsEntity, and
 * most of them also take a function that goes from that entity to the statement's target. It also
 * copies statements and predicates, optionally through a CqnModifier, and exposes a parser and the
 * QueryBuilderSupport that CQL's static factories use.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.QueryBuilderSupport;
import com.sap.cds.reflect.CdsEntity;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Builds statements, copies them and gives the parser and the expression factories.
 */
public interface CqnBuilder {

	/**
	 * The ref overloads take a finished ref and have no path function.
	 */
	Select<StructuredType<?>> select(CqnStructuredTypeRef ref);

	Insert insert(CqnStructuredTypeRef ref);

	Upsert upsert(CqnStructuredTypeRef ref);

	Update<StructuredType<?>> update(CqnStructuredTypeRef ref);

	Delete<StructuredType<?>> delete(CqnStructuredTypeRef ref);

	<E extends StructuredType<E>> Select<E> select(Source<E> source);

	Select<StructuredType<?>> select(String entityName);

	Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path);

	Insert insert(String entityName, UnaryOperator<StructuredType<?>> path);

	Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path);

	Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path);

	/**
	 * Same as the name overload, but it takes the entity's model object instead of its name.
	 */
	Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>> Select<E> select(Class<E> entity);

	<E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity, Function<E, R> path);

	/**
	 * Builds a new select from an existing CqnSelect instead of from an entity.
	 */
	Select<StructuredType<?>> select(CqnSelect select);

	<E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity, Function<E, R> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity, Function<E, R> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity, Function<E, R> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity, Function<E, R> path);

	/**
	 * Model-object overloads mirror the entity-name ones, and with them update and delete return
	 * statements typed by StructuredType<?>.
	 */
	Select<StructuredType<?>> select(CdsEntity entity);

	Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Delete<E> delete(E entity);

	<E extends StructuredType<?>> Insert insert(E entity);

	<E extends StructuredType<?>> Upsert upsert(E entity);

	<E extends StructuredType<?>> Update<E> update(E entity);

	<S extends CqnStatement, R extends S> R copy(S statement);

	<S extends CqnStatement, R extends S> R copy(S statement, CqnModifier modifier);

	/**
	 * Takes any CqnPredicate and returns it as a Predicate, the same type that CQL's factories
	 * return.
	 */
	Predicate copy(CqnPredicate pred);

	Predicate copy(CqnPredicate pred, CqnModifier modifier);

	/**
	 * Gives the parser that turns CQN JSON text back into statements and predicates.
	 */
	CqnParser parse();

	/**
	 * CQL sends nearly all of its static factories through this object.
	 */
	QueryBuilderSupport support();
}
