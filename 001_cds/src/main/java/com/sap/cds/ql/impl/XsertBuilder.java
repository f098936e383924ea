/*
 * Builds insert and upsert statements for one target entity. The static factories create an
 * InsertBuilder or UpsertBuilder, and both share the kind, target and ordered entry list held
 * here. Their fluent entry calls route into setEntries or addEntry, and toJson serializes the
 * target and entries under the kind's name. The copy factories pass a statement's reference
 * through a modifier and then load its entries into the new builder.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class XsertBuilder extends AbstractJSONizable {

	private final CqnXsert.Kind kind;
	private final StructuredType<?> entity;
	private final List<Map<String, Object>> entries = new ArrayList<>();

	private XsertBuilder(CqnXsert.Kind kind, StructuredType<?> entity) {
		this.kind = kind;
		this.entity = entity;
	}

	public static Insert insert(CqnStructuredTypeRef ref) {
		return new InsertBuilder(StructuredTypeImpl.structuredType(ref));
	}
	
	public static Insert insert(StructuredType<?> entity) {
		return new InsertBuilder(entity);
	}

	public static Upsert upsert(CqnStructuredTypeRef ref) {
		return new UpsertBuilder(StructuredTypeImpl.structuredType(ref));
	}
	
	public static Upsert upsert(StructuredType<?> entity) {
		return new UpsertBuilder(entity);
	}
	
	public static Insert copy(CqnInsert toClone) {
		return copy(toClone, ExpressionVisitor.COPY);
	}
	
	/**
	 * The reference goes through the modifier, while the entries are handed to entries(), which
	 * adds each one through addEntry.
	 */
	public static Insert copy(CqnInsert toClone, CqnModifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(toClone.ref(), modifier);
		return insert(ref).entries(toClone.entries());
	}

	public static Upsert copy(CqnUpsert toClone) {
		return copy(toClone, ExpressionVisitor.COPY);
	}
	
	public static Upsert copy(CqnUpsert toClone, CqnModifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(toClone.ref(), modifier);
		return upsert(ref).entries(toClone.entries());
	}
	
	/**
	 * Clears first, so entries(...) replaces all earlier rows; entry(...) is the appending path.
	 */
	protected XsertBuilder setEntries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	/**
	 * Wraps the pair as a one-key map, so entry("ID", 1) becomes its own row holding only ID.
	 */
	protected XsertBuilder addEntry(String key, Object value) {
		addEntry(Collections.singletonMap(key, value));
		return this;
	}
	
	protected XsertBuilder addEntry(Map<String,?> entry) {
		entries.add(DataUtils.copyMap(entry));
		return this;
	}

	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	/**
	 * Returns the live list, so changes made through it reach elements() and toJson.
	 */
	public List<Map<String, Object>> entries() {
		return entries;
	}

	/**
	 * Unions the keys of all rows in a TreeSet, giving each name once and sorted: rows {b, a} and
	 * {a, c} give a, b, c, and no rows give an empty stream.
	 */
	public Stream<String> elements() {
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			all.addAll(map.keySet());
		}
		return all.stream();
	}

	/**
	 * Rows go into the entries array as POJOs, and the object holding into and entries is then
	 * wrapped under a single key, the kind name.
	 */
	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("into", entity);
		ArrayNode data = cqn.array("entries");
		entries.forEach(data::addPOJO);
		return Jsonizer.object(kind.name(), cqn).toJson();
	}

	/**
	 * Narrows the fluent return type to Insert and hands itself to the visitor; all state lives in
	 * the base class.
	 */
	private static class InsertBuilder extends XsertBuilder implements Insert {
		public InsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.INSERT, type);
		}

		@Override
		public Insert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}
		
		@Override
		public Insert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		@Override
		public Insert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}
		
		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}
	}

	private static class UpsertBuilder extends XsertBuilder implements Upsert {
		public UpsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.UPSERT, type);
		}

		@Override
		public Upsert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}
		
		@Override
		public Upsert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		@Override
		public Upsert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}
		
		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}
	}
}
