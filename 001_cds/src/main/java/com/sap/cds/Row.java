package com.sap.cds;

import java.util.Map;

/**
 * A row of a {@link Result}: a map from element names to values.
 */
public interface Row extends Map<String, Object>, JSONizable {

	/**
	 * Returns a typed view of this row, see {@link Struct#access(Map)}.
	 */
	<T> T as(Class<T> type);

}
