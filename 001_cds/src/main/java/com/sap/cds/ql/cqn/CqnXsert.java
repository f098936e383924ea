package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * An insert or upsert of entries.
 */
public interface CqnXsert extends CqnStatement {

	/**
	 * The statement's own list of entries.
	 */
	List<Map<String, Object>> entries();

	/**
	 * The sorted union of the element names of all entries.
	 */
	Stream<String> elements();

	enum Kind {
		INSERT, UPSERT
	}
}
