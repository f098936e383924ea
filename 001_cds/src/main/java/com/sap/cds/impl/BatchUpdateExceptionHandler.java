package com.sap.cds.impl;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.ConstraintViolationException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.sql.BatchUpdateException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An entity might refuse the insertion into the database because of a
 * unique constraint. This class is a helper tool to create meaningful
 * error messages.
 */
public class BatchUpdateExceptionHandler {

	private final CdsStructuredType rowType;
	
	public BatchUpdateExceptionHandler(CdsStructuredType rowType) {
		this.rowType = rowType;
	}
	
	/**
	 * Describes the given entry by the qualified name of the {@code rowType} and
	 * the entry's key values, e.g. '${entityName}({key1Value}, {key2Value})'.
	 * @param entry the entry to describe
	 * @return the description of the entry
	 */
	@VisibleForTesting
	String describe(Map<String, Object> entry) {
		String keyValues = rowType
				.keyElements()
				.map(k -> entry.get(k.getName()).toString())
				.collect(Collectors.joining(", "));
		return rowType.getQualifiedName() + "(" + keyValues + ")";
	}
	
	// index of the first update count that is zero or negative, or the array length if there is none
	private int getFirstNonPositiveIndex(int[] rcs) {
		int pos = 0;
		for (;pos < rcs.length; pos++) {
			if (rcs[pos] <= 0 )
				break;
		}
		return pos;
	}

	/**
	 * The method creates a {@code ConstraintViolationException} with a message
	 * that describes the entry that was refused in the update.
	 * @param entries the entries of the batch
	 * @param alreadyInsertedCount the number of entries inserted before this batch
	 * @param ex the exception thrown by the batch update
	 * @return {@code ConstraintViolationException} describing the refused entry
	 */
	public ConstraintViolationException constraintViolation(List<Map<String, Object>> entries, int alreadyInsertedCount, BatchUpdateException ex) {
		final int[] updateCounts = ex.getUpdateCounts();
		// When no count is zero or negative, the result is the array length, which points at the entry
		// right after the last one reported.
		final int badPos = getFirstNonPositiveIndex(updateCounts);
		// Indexes refer to the full entry list, so the batch offset is added. For example, 100
		// already inserted plus position 2 gives entry 102.
		Map<String, Object> entry = entries.get(badPos + alreadyInsertedCount);
		String description = describe(entry);
		return new ConstraintViolationException("Unique constraint violated when inserting into "+ description, ex);
	}
}
