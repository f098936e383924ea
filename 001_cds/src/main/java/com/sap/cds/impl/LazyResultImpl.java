package com.sap.cds.impl;

import com.google.common.collect.ForwardingList;
import com.google.common.collect.Maps;
import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lazily loads its rows when called the first time: the to-many counterpart of
 * {@link LazyRowImpl}, and like an eager expand a list of rows.
 */
public class LazyResultImpl extends ForwardingList<Row> implements Result, Lazy {

	private final CdsDataStore dataStore;
	private final CqnSelect query;
	private Result result;
	private List<Row> rows;

	public LazyResultImpl(CdsDataStore dataStore, CqnSelect query) {
		this.dataStore = dataStore;
		this.query = query;
	}

	private Result data() {
		if (!isLoaded()) {
			load();
		}
		return result;
	}

	@Override
	public String toJson() {
		// This does not trigger loading. It returns null before the first access.
		return result != null ? result.toJson() : null;
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	protected List<Row> delegate() {
		data();
		return rows;
	}

	@Override
	public void load() {
		result = dataStore.execute(query);
		rows = result.list();
	}

	@Override
	public boolean isLoaded() {
		return result != null;
	}

	@Override
	public Object loadData() {
		// Callers get copies, so changes to them do not affect the loaded rows.
		return delegate().stream().map(Maps::newHashMap).collect(Collectors.toList());
	}

	@Override
	public Row single() {
		return data().single();
	}

	@Override
	public <T> T single(Class<T> type) {
		return data().single(type);
	}

	@Override
	public Optional<Row> first() {
		return data().first();
	}

	@Override
	public <T> Optional<T> first(Class<T> type) {
		return data().first(type);
	}

	@Override
	public Stream<Row> stream() {
		return delegate().stream();
	}

	@Override
	public <T> Stream<T> streamOf(Class<T> type) {
		return data().streamOf(type);
	}

	@Override
	public List<Row> list() {
		return new ArrayList<>(delegate());
	}

	@Override
	public <T> List<T> listOf(Class<T> type) {
		return data().listOf(type);
	}

	@Override
	public CdsStructuredType rowType() {
		return data().rowType();
	}

	@Override
	public long rowCount() {
		return data().rowCount();
	}

	@Override
	public long rowCount(int maxRows) {
		return data().rowCount(maxRows);
	}

	@Override
	public int batchCount() {
		return data().batchCount();
	}

	@Override
	public long inlineCount() {
		return data().inlineCount();
	}
}
