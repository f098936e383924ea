package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * This is a mutable builder. data() is the first entry; the entries are the builder's own list of
 * mutable copies, so changes made by the caller show up in the statement.
 */
public class UpdateBuilder<T extends StructuredType<?>> extends AbstractJSONizable implements Update<T> {

	private final T entity;
	private final List<Map<String, Object>> entries = new ArrayList<>();
	private CqnPredicate where;

	private UpdateBuilder(T entity) {
		this.entity = entity;
	}

	public static <T extends StructuredType<?>> UpdateBuilder<T> entity(T entity) {
		return new UpdateBuilder<>(entity);
	}

	public static UpdateBuilder<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return entity(StructuredTypeImpl.structuredType(ref));
	}

	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update) {
		return copy(update, ExpressionVisitor.COPY);
	}

	/**
	 * The ref and the where clause go through the modifier; the entries are copied unmodified.
	 */
	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update, CqnModifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(update.ref(), modifier);
		UpdateBuilder<StructuredType<?>> copy = entity(ref);
		copy.entries(update.entries());
		copy.where = modifier.where(ExpressionVisitor.copy(update.where(), modifier));
		return copy;
	}

	@Override
	public UpdateBuilder<T> data(Map<String, ?> data) {
		return entries(Collections.singletonList(data));
	}

	@Override
	public UpdateBuilder<T> entries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(e -> this.entries.add(DataUtils.copyMap(e)));
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public UpdateBuilder<T> where(Function<T, CqnPredicate> pred) {
		return where(pred.apply((T) entity.getType()));
	}

	/**
	 * Passing null clears the condition.
	 */
	@Override
	public UpdateBuilder<T> where(CqnPredicate pred) {
		this.where = pred;
		return this;
	}

	@Override
	public UpdateBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public UpdateBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	/**
	 * Empty when there are no entries.
	 */
	@Override
	public Map<String, Object> data() {
		return entries.isEmpty() ? Collections.emptyMap() : entries.get(0);
	}

	@Override
	public List<Map<String, Object>> entries() {
		return entries;
	}

	/**
	 * Union of the keys of all entries, sorted, so the order is the same on every call.
	 */
	@Override
	public Stream<String> elements() {
		Set<String> all = new TreeSet<>();
		entries.forEach(e -> all.addAll(e.keySet()));
		return all.stream();
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	/**
	 * One entry is written as "data", several as "entries".
	 */
	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("entity", ref());
		if (entries.size() == 1) {
			cqn.put("data", entries.get(0));
		} else if (entries.size() > 1) {
			cqn.put("entries", entries);
		}
		where().ifPresent(w -> cqn.put("where", w));
		return Jsonizer.object("UPDATE", cqn).toJson();
	}
}
