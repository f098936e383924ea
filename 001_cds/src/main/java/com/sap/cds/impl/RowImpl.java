package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.token.Jsonizer;

import java.util.Map;

/**
 * Default {@link Row} implementation that wraps an {@link #data underlying map} of column names to
 * column values, and forwards all Map methods to this delegate.
 */
public class RowImpl extends ForwardingMap<String, Object> implements Row {

	private final Map<String, Object> data;

	private RowImpl(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * Returns a {@link Row} representation for the provided {@link Map}.
	 *
	 * @param data
	 *          the row data as map from column names to column values
	 * @return a row wrapping the provided map
	 */
	public static Row row(Map<String, ?> data) {
		// An existing Row is returned as is, so rows are never wrapped twice.
		if(data instanceof Row) {
			return (Row) data;
		}
		// The map is wrapped without copying, so changes through the row write through to the
		// given map. The cast is unchecked.
		return new RowImpl((Map<String, Object>) data);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(this);
	}

	@Override
	protected Map<String, Object> delegate() {
		return data;
	}

	@Override
	public <T> T as(Class<T> type) {
		return Struct.access(this).as(type);
	}

}
