package com.sap.cds.services.utils;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utilities for Results
 */
public class ResultUtils {

	private ResultUtils() {
	}

	/**
	 * A Result is returned as it is; other rows are collected into a new Result.
	 */
	public static Result convert(Iterable<? extends Map<String, Object>> rows) {
		if (rows instanceof Result) {
			return (Result) rows;
		}
		List<Map<String, Object>> list = new ArrayList<>();
		rows.forEach(list::add);
		return ResultBuilder.selectedRows(list).result();
	}

}
