/*
 * Builds query results by collecting a row type, rows, per-batch row counts and an inline count,
 * then snapshotting them into a MaterializedResult when result() is called. Incoming row maps are
 * wrapped with RowImpl.row and collected into a list straight away, so the result can be iterated,
 * streamed or listed any number of times. Row counts are kept as one long per batch and summed for
 * the total. Without builder calls the result is empty, has no batches, a total count of zero and
 * an inline count of -1.
 */
package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Default implementation for a query result builder.
 */
public class ResultImpl extends ResultBuilder {

	private CdsStructuredType rowType;
	/**
	 * Starts empty so that result() without a call to rows yields an empty result instead of a
	 * null iterable.
	 */
	private Iterable<Row> rows = new ArrayList<>(0);
	/**
	 * One entry per batch; the empty default gives batchCount 0 and a total rowCount of 0.
	 */
	private long[] rowCount = new long[0];
	/**
	 * -1 is kept when no inline count was set, so it is distinguishable from a real count of zero.
	 */
	private long inlineCount = -1;

	public static ResultBuilder create() {
		return new ResultImpl();
	}

	@Override
	public ResultBuilder rowType(CdsStructuredType rowType) {
		this.rowType = rowType;
		return this;
	}

	@Override
	protected ResultBuilder rows(Stream<? extends Map<String, ?>> rows) {
		// Collecting consumes the stream once, here, so the rows can be read repeatedly later;
		// maps that already are Rows are kept as they are by RowImpl.row.
		this.rows = rows.map(RowImpl::row).collect(Collectors.toList());
		return this;
	}

	@Override
	public ResultBuilder rowCount(int[] rc) {
		// Widens each int count to long, for example {2, 3} becomes {2L, 3L}.
		this.rowCount = Arrays.stream(rc).asLongStream().toArray();
		return this;
	}

	@Override
	public ResultBuilder rowCount(long[] rc) {
		// Copies the array so that later writes to the caller's array do not change the stored
		// counts.
		this.rowCount = Arrays.copyOf(rc, rc.length);
		return this;
	}

	@Override
	public ResultBuilder inlineCount(long inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@Override
	public Result result() {
		// Later builder calls replace fields rather than mutating them, so a result already built
		// keeps the values it was given.
		return new MaterializedResult(rowType, rows, rowCount, inlineCount);
	}

	@Override
	public long rowCount() {
		return countRows(rowCount);
	}

	@Override
	public long inlineCount() {
		return inlineCount;
	}

	/**
	 * Counts the total number of rows from an array of row counts.
	 * 
	 * @param rowCounts the row counts
	 * 
	 * @return the total number of rows
	 */
	private static long countRows(long[] rowCounts) {
		// Adds the counts of all batches, for example {2, 3} gives 5; an empty array gives 0.
		return Arrays.stream(rowCounts).sum();
	}

	/**
	 * Materialized {@link Result query result} implementation that caches the retrieved rows in a
	 * collection.
	 */
	private static class MaterializedResult implements Result {

		private final CdsStructuredType rowType;
		private final Iterable<Row> rows;
		private final long[] rowCount;
		private final long inlineCount;

		public MaterializedResult(CdsStructuredType rowType, Iterable<Row> rows, long[] rowCount,
				long inlineCount) {
			this.rowType = rowType;
			this.rows = rows;
			this.rowCount = rowCount;
			this.inlineCount = inlineCount;
		}

		@Override
		public CdsStructuredType rowType() {
			return rowType;
		}

		public Iterator<Row> iterator() {
			return rows.iterator();
		}

		@Override
		public String toJson() {
			return Jsonizer.json(rows);
		}

		/**
		 * Returns the JSON representation of this query result
		 */
		public String toString() {
			return toJson();
		}

		@Override
		public Row single() {
			// A fresh iterator from the materialized list, so calling single repeatedly sees the
			// same rows.
			Iterator<Row> iterator = iterator();

			if (!iterator.hasNext()) {
				throw new EmptyResultException("Result is empty");
			}
			Row row = iterator.next();

			// A second element means more than one row, so the query did not return a unique
			// result.
			if (iterator.hasNext()) {
				throw new NonUniqueResultException("Result contains more than one row");
			}

			return row;
		}

		@Override
		public <T> T single(Class<T> type) {
			return single().as(type);
		}

		@Override
		public Optional<Row> first() {
			// Yields an empty Optional when there are no rows instead of throwing, unlike single.
			return stream().findFirst();
		}

		@Override
		public <T> Optional<T> first(Class<T> type) {
			return stream().findFirst().map(row -> row.as(type));
		}

		@Override
		public Stream<Row> stream() {
			return StreamSupport.stream(rows.spliterator(), false);
		}

		@Override
		public <T> Stream<T> streamOf(Class<T> type) {
			return stream().map(row -> row.as(type));
		}

		@Override
		public List<Row> list() {
			// Builds a new list on every call, so changing the returned list does not alter the
			// result.
			return Lists.newArrayList(rows.iterator());
		}

		@Override
		public <T> List<T> listOf(Class<T> type) {
			return streamOf(type).collect(Collectors.toList());
		}

		@Override
		public long rowCount() {
			return countRows(rowCount);
		}

		@Override
		public long rowCount(int batch) {
			// The index is not checked here; a batch outside 0 to batchCount() - 1 raises
			// ArrayIndexOutOfBoundsException.
			return rowCount[batch];
		}

		@Override
		public int batchCount() {
			return rowCount.length;
		}

		@Override
		public long inlineCount() {
			return inlineCount;
		}
	}
}
