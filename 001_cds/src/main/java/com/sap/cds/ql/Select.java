/*
 * Starts a select through SelectBuilder from a ref, another select, an entity, a typed source or
 * an entity name, or parses one from CQN JSON. The instance methods then shape that one statement
 * with columns, filters, search, grouping, ordering, paging and locking.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A mutable select: the builder methods change this statement in place and return it.
 */
public interface Select<T extends StructuredType<?>> extends CqnSelect {

	static Select<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return SelectBuilder.from(ref);
	}

	/**
	 * A CqnSelect is also a CqnSource, so the given select becomes the source of the new
	 * statement.
	 */
	static Select<StructuredType<?>> from(CqnSelect select) {
		return SelectBuilder.from(select);
	}

	static Select<StructuredType<?>> from(CdsEntity entity) {
		return SelectBuilder.from(entity.getQualifiedName());
	}

	/**
	 * The typed overload keeps E, so the lambdas given to where receive the source's type, whose
	 * refs are unqualified.
	 */
	static <E extends StructuredType<E>> Select<E> from(Source<E> source) {
		return SelectBuilder.from(source);
	}

	static Select<StructuredType<?>> from(String entityName) {
		return SelectBuilder.from(entityName);
	}

	/**
	 * Returns Select<?> because the type parameter of the given statement is not known here.
	 */
	static Select<?> copy(CqnSelect select) {
		return SelectBuilder.copy(select);
	}

	/**
	 * Parses a CQN select given as JSON.
	 */
	static CqnSelect cqn(String json) {
		// The parsed result is a plain CqnSelect, not a builder, so it has none of the chaining
		// methods below.
		return SelectParser.parse(json);
	}

	Select<T> columns(CqnSelectListItem... items);

	Select<T> columns(Iterable<? extends CqnSelectListItem> items);

	Select<T> columns(Stream<? extends CqnSelectListItem> items);

	Select<T> columns(String... elements);

	Select<T> distinct();

	Select<T> where(CqnPredicate pred);

	Select<T> where(Function<T, CqnPredicate> pred);

	Select<T> matching(Map<String, ?> values);

	Select<T> search(String term);

	Select<T> search(CqnPredicate pred);

	Select<T> groupBy(List<? extends CqnSelectListItem> items);

	Select<T> having(CqnPredicate pred);

	Select<T> orderBy(List<CqnSortSpecification> sortSpecs);

	/**
	 * With no skip argument no offset is set.
	 */
	Select<T> limit(long top);

	/**
	 * The first skip rows are passed over, e.g. limit(10, 20) returns rows 21 to 30.
	 */
	Select<T> limit(long top, long skip);

	/**
	 * Locks the selected rows, waiting at most the given number of seconds for the lock.
	 */
	Select<T> lock(int timeout);
}
