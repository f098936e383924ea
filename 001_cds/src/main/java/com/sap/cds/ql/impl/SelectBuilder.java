package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This is a mutable builder: every method changes this select in place and returns it.
 */
public class SelectBuilder<T extends StructuredType<?>> extends AbstractJSONizable implements Select<T> {

	private final CqnSource source;
	/**
	 * The type that where and search lambdas receive, so refs built there are unqualified.
	 */
	private final T type;
	private final List<CqnSelectListItem> items = new ArrayList<>();
	private final List<String> excluding = new ArrayList<>();
	private final List<CqnSelectListItem> groupBy = new ArrayList<>();
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();
	private final List<String> searchableElements = new ArrayList<>();
	private CqnPredicate where;
	private CqnPredicate search;
	private CqnPredicate having;
	private CqnLimit limit;
	private CqnLock lock;
	private boolean distinct;
	private boolean inlineCount;

	private SelectBuilder(CqnSource source, T type) {
		this.source = source;
		this.type = type;
	}

	public static SelectBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new SelectBuilder<>(ref, StructuredTypeImpl.builder());
	}

	/**
	 * The source is the type's ref, not a copy, so a later filter on the type shows in the select.
	 */
	public static <E extends StructuredType<E>> SelectBuilder<E> from(Source<E> source) {
		return new SelectBuilder<>(((StructuredType<?>) source).asRef(), source.getType());
	}

	public static SelectBuilder<StructuredType<?>> from(String entityName) {
		return from(StructuredTypeRefImpl.typeRef(entityName));
	}

	/**
	 * The path is applied to a fresh root type for the entity name, and the resulting type's ref
	 * becomes the source.
	 */
	public static SelectBuilder<StructuredType<?>> from(String entityName, UnaryOperator<StructuredType<?>> path) {
		return from(StructuredTypeRefImpl.typeRef(path.apply(StructuredTypeImpl.structuredType(entityName))));
	}

	/**
	 * Selects from a subquery.
	 */
	public static SelectBuilder<StructuredType<?>> from(CqnSelect select) {
		return new SelectBuilder<>(select, StructuredTypeImpl.builder());
	}

	/**
	 * Any source: a ref, a join or a subquery.
	 */
	public static SelectBuilder<StructuredTypeImpl> from(CqnSource source) {
		return new SelectBuilder<>(source, StructuredTypeImpl.builder());
	}

	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select) {
		return copy(select, ExpressionVisitor.COPY);
	}

	/**
	 * The source goes first through the modifier, then the items before the order, as modifiers
	 * rely on that. A join source is shared with the original.
	 */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, CqnModifier modifier) {
		CqnSource from = select.from();
		SelectBuilder<StructuredType<?>> copy;
		if (from.isRef()) {
			copy = from(ExpressionVisitor.copy(from.asRef(), modifier));
		} else if (from.isSelect()) {
			copy = from(copy(from.asSelect(), modifier));
		} else {
			copy = new SelectBuilder<>(from, StructuredTypeImpl.builder());
		}
		copy.distinct = select.isDistinct();
		copy.inlineCount = select.hasInlineCount();
		copy.items.addAll(modifier.items(ExpressionVisitor.copy(select.items(), modifier)));
		copy.excluding.addAll(select.excluding());
		copy.where = modifier.where(ExpressionVisitor.copy(select.where(), modifier));
		copy.search = ExpressionVisitor.copy(select.search(), modifier);
		copy.groupBy.addAll(modifier.groupBy(ExpressionVisitor.copy(select.groupBy(), modifier)));
		copy.having = ExpressionVisitor.copy(select.having(), modifier);
		copy.orderBy.addAll(modifier.orderBy(select.orderBy().stream()
				.map(o -> ExpressionVisitor.copy(o, modifier)).collect(Collectors.toList())));
		copy.limit = modifier.limit((Limit) select.limit().orElse(null));
		copy.lock = select.getLock().orElse(null);
		if (select instanceof SelectBuilder) {
			copy.searchableElements.addAll(((SelectBuilder<?>) select).searchableElements);
		}
		return copy;
	}

	@Override
	public SelectBuilder<T> columns(CqnSelectListItem... items) {
		return columns(Arrays.stream(items));
	}

	/**
	 * Replaces the current items; bare values become select list values.
	 */
	@Override
	public SelectBuilder<T> columns(Iterable<? extends CqnSelectListItem> items) {
		this.items.clear();
		items.forEach(i -> this.items.add(SelectListValueBuilder.refToSlv(i)));
		return this;
	}

	@Override
	public SelectBuilder<T> columns(Stream<? extends CqnSelectListItem> items) {
		return columns(items.collect(Collectors.toList()));
	}

	@Override
	public SelectBuilder<T> columns(String... elements) {
		return columns(Arrays.stream(elements).map(e -> SelectListValueBuilder.select(e).build()));
	}

	/**
	 * Adds the elements to the current items.
	 */
	public SelectBuilder<T> addColumns(List<String> elements) {
		elements.forEach(e -> items.add(SelectListValueBuilder.select(e).build()));
		return this;
	}

	/**
	 * Elements selected but left out of the result.
	 */
	public SelectBuilder<T> excluding(Collection<String> elements) {
		excluding.clear();
		excluding.addAll(elements);
		return this;
	}

	public SelectBuilder<T> addExcluding(List<String> elements) {
		excluding.addAll(elements);
		return this;
	}

	@Override
	public SelectBuilder<T> distinct() {
		return distinct(true);
	}

	public SelectBuilder<T> distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	/**
	 * Requests the total row count along with the rows.
	 */
	public SelectBuilder<T> inlineCount() {
		return count(true);
	}

	public SelectBuilder<T> count(boolean inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	/**
	 * Passing null clears the condition.
	 */
	@Override
	public SelectBuilder<T> where(CqnPredicate pred) {
		this.where = pred;
		return this;
	}

	@Override
	public SelectBuilder<T> where(Function<T, CqnPredicate> pred) {
		return where(pred.apply(type));
	}

	/**
	 * This replaces the current condition.
	 */
	@Override
	public SelectBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public SelectBuilder<T> search(String term) {
		return search(ExpressionImpl.search(term));
	}

	/**
	 * Passing null clears the search.
	 */
	@Override
	public SelectBuilder<T> search(CqnPredicate pred) {
		this.search = pred;
		return this;
	}

	/**
	 * Searches only the given elements, given as paths such as "author.name". Without them the
	 * searchable elements of the model are used.
	 */
	public SelectBuilder<T> search(Function<T, Predicate> pred, Collection<String> searchableElements) {
		this.searchableElements.clear();
		this.searchableElements.addAll(searchableElements);
		return search(pred.apply(type));
	}

	public Collection<String> searchableElements() {
		return Collections.unmodifiableList(searchableElements);
	}

	@Override
	public SelectBuilder<T> groupBy(List<? extends CqnSelectListItem> items) {
		groupBy.clear();
		items.forEach(i -> groupBy.add(SelectListValueBuilder.refToSlv(i)));
		return this;
	}

	@Override
	public SelectBuilder<T> having(CqnPredicate pred) {
		this.having = pred;
		return this;
	}

	@Override
	public SelectBuilder<T> orderBy(List<CqnSortSpecification> sortSpecs) {
		orderBy.clear();
		orderBy.addAll(sortSpecs);
		return this;
	}

	@Override
	public SelectBuilder<T> limit(long top) {
		return limit(LimitBuilder.rows(top).build());
	}

	@Override
	public SelectBuilder<T> limit(long top, long skip) {
		return limit(LimitBuilder.rows(top).offset(skip).build());
	}

	/**
	 * Null removes the limit.
	 */
	public SelectBuilder<T> limit(CqnLimit limit) {
		this.limit = limit;
		return this;
	}

	@Override
	public SelectBuilder<T> lock(int timeout) {
		return lockSelectedRows(new LockImpl().timeout(timeout));
	}

	/**
	 * Null means no lock.
	 */
	public SelectBuilder<T> lockSelectedRows(CqnLock lock) {
		this.lock = lock;
		return this;
	}

	@Override
	public CqnSource from() {
		return source;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public List<String> excluding() {
		return Collections.unmodifiableList(excluding);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Optional<CqnPredicate> search() {
		return Optional.ofNullable(search);
	}

	@Override
	public List<CqnSelectListItem> groupBy() {
		return Collections.unmodifiableList(groupBy);
	}

	@Override
	public Optional<CqnPredicate> having() {
		return Optional.ofNullable(having);
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	@Override
	public Optional<CqnLimit> limit() {
		return Optional.ofNullable(limit);
	}

	@Override
	public Optional<CqnLock> getLock() {
		return Optional.ofNullable(lock);
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public boolean hasInlineCount() {
		return inlineCount;
	}

	/**
	 * Clauses that are not set are left out; no columns means all.
	 */
	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("from", source);
		if (distinct) {
			cqn.put("distinct", true);
		}
		if (inlineCount) {
			cqn.put("count", true);
		}
		if (!items.isEmpty()) {
			cqn.put("columns", items);
		}
		if (!excluding.isEmpty()) {
			cqn.put("excluding", excluding);
		}
		where().ifPresent(w -> cqn.put("where", w));
		// A search of several tokens is written as one xpr: the expression parser that reads it
		// first rejects bare search terms in a token array.
		search().ifPresent(s -> cqn.put("search",
				s.tokens().count() > 1 ? Jsonizer.object("xpr", s.tokens().collect(Collectors.toList())) : s));
		if (!groupBy.isEmpty()) {
			cqn.put("groupBy", groupBy);
		}
		having().ifPresent(h -> cqn.put("having", h));
		if (!orderBy.isEmpty()) {
			cqn.put("orderBy", orderBy);
		}
		limit().ifPresent(l -> cqn.put("limit", l));
		getLock().ifPresent(l -> cqn.put("forUpdate",
				l.timeout().map(t -> Collections.singletonMap("wait", t)).orElse(Collections.emptyMap())));
		return Jsonizer.object("SELECT", cqn).toJson();
	}
}
