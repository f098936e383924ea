package com.sap.cds;

import com.sap.cds.impl.ResultImpl;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds a {@link Result}. The static factories give the result of each kind of statement.
 */
public abstract class ResultBuilder {

	/**
	 * The rows of a query, counted as one batch.
	 */
	public static ResultBuilder selectedRows(List<Map<String, Object>> rows) {
		return ResultImpl.create().rows(rows.stream()).rowCount(new long[] { rows.size() });
	}

	/**
	 * The inserted entries as rows in input order, one batch with a count of 1 per entry.
	 */
	public static ResultBuilder insertedRows(List<Map<String, Object>> entries) {
		long[] counts = new long[entries.size()];
		Arrays.fill(counts, 1);
		return ResultImpl.create().rows(entries.stream()).rowCount(counts);
	}

	/**
	 * One batch per entry with the given update counts; the entries are the rows.
	 */
	public static ResultBuilder updatedRows(int[] counts, List<Map<String, Object>> entries) {
		return ResultImpl.create().rows(entries.stream()).rowCount(counts);
	}

	/**
	 * A single batch with the given count; the data is the only row.
	 */
	public static ResultBuilder updatedRows(long count, Map<String, ?> data) {
		return ResultImpl.create().rows(Stream.of(data)).rowCount(new long[] { count });
	}

	/**
	 * Only the counts, one per batch.
	 */
	public static ResultBuilder deletedRows(int[] counts) {
		return ResultImpl.create().rowCount(counts);
	}

	public abstract ResultBuilder rowType(CdsStructuredType rowType);

	protected abstract ResultBuilder rows(Stream<? extends Map<String, ?>> rows);

	public abstract ResultBuilder rowCount(int[] rc);

	public abstract ResultBuilder rowCount(long[] rc);

	public abstract ResultBuilder inlineCount(long inlineCount);

	public abstract Result result();

	public abstract long rowCount();

	public abstract long inlineCount();

}
