/*
 * Builds element refs, paths to further structured types, filters, expands, inlines and exists
 * predicates from an entity or a path to one. Typed variants take a class to fix the result type;
 * the untyped ones return raw element refs or StructuredType<?>.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A structured type (an entity or a path to one) that builds element refs, paths, filters,
 * expands and inlines.
 */
public interface StructuredType<T extends StructuredType<T>> extends Source<T>, CqnToken {

	<E> ElementRef<E> get(String path);

	<E> ElementRef<E> get(String path, Class<E> type);

	<U extends StructuredType<U>> U to(String path, Class<U> type);

	/**
	 * Without a class the target type is unknown, so a raw StructuredType<?> is returned.
	 */
	StructuredType<?> to(String path);

	T filter(CqnPredicate pred);

	/**
	 * The lambda receives this type itself, so it can build refs to its own elements.
	 */
	T filter(Function<T, CqnPredicate> pred);

	T matching(Map<String, ?> values);

	Expand<T> expand();

	Expand<T> expand(List<Function<T, CqnSelectListItem>> items);

	Expand<T> expand(String... refs);

	Expand<T> expand(CqnSelectListItem... items);

	Expand<T> expand(Iterable<CqnSelectListItem> items);

	CqnSelectList inline();

	CqnSelectList inline(List<Function<T, CqnSelectListItem>> items);

	CqnSelectList inline(String... refs);

	CqnSelectList inline(CqnSelectListItem... items);

	CqnSelectList inline(Iterable<CqnSelectListItem> items);

	/**
	 * The lambda receives this type and returns the subquery that the predicate tests for rows.
	 */
	Predicate exists(Function<T, Select<?>> subQuery);

	CqnSelectListItem _all();

	boolean isRef();

	StructuredTypeRef asRef();
}
