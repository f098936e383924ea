package com.sap.cds.ql.cqn;

import java.util.Locale;

/**
 * A join of two sources.
 */
public interface CqnJoin extends CqnSource {

	enum Type {
		INNER, LEFT, RIGHT, FULL;

		/**
		 * Maps the CQN join text, e.g. "inner" or "left", case-insensitively.
		 */
		public static Type joinType(String join) {
			try {
				return valueOf(join.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				throw new CqnSyntaxException("Unknown join type: " + join, e);
			}
		}
	}
}
