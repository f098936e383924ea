/*
 * Defers a query for a single-valued association until its data is needed: map methods, as and
 * loadData all go through data, which runs load once and then serves the cached row. An empty
 * result leaves the row null, and more than one row raises NonUniqueResultException.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsDataStore;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Row;
import com.sap.cds.ql.cqn.CqnSelect;

import java.util.List;
import java.util.Map;

/**
 * Lazily loads its data when called the first time.
 */
public class LazyRowImpl extends ForwardingMap<String, Object> implements Row, Lazy {

	private final CdsDataStore dataStore;
	private final CqnSelect query;
	private boolean loaded;
	private Row row;

	public LazyRowImpl(CdsDataStore dataStore, CqnSelect query) {
		this.dataStore = dataStore;
		this.query = query;
	}

	private Row data() {
		if (!loaded) {
			load();
		}
		return row;
	}

	@Override
	public String toJson() {
		// Does not trigger loading, so before load, or when the query returned no row, this gives
		// null.
		return row != null ? row.toJson() : null;
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	protected Map<String, Object> delegate() {
		return data();
	}

	@Override
	public <T> T as(Class<T> type) {
		return data().as(type);
	}

	@Override
	public void load() {
		// If execute throws, loaded stays false and the next access through data runs the query
		// again; loaded is set before the size check, so after a multi-row failure later accesses
		// see a null row.
		List<Row> result = dataStore.execute(query).list();

		loaded = true;
		int resultSize = result.size();
		if (resultSize == 1) {
			row = result.get(0);
		} else if (resultSize > 1) {
			throw new NonUniqueResultException("Query for single-valued association returned multiple rows");
		}
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public Object loadData() {
		// Returns a HashMap copy of the loaded row, or null when the query found no row.
		Row data = data();
		return data != null ? Maps.newHashMap(data) : null;
	}

}
