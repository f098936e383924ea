package com.sap.cds.impl.sql;

import java.util.StringJoiner;
import java.util.stream.Collector;

public class SpaceSeparatedCollector {

	private SpaceSeparatedCollector() {
	}

	/**
	 * Joins SQL snippets with single spaces, skipping empty ones.
	 */
	public static Collector<CharSequence, ?, String> joining() {
		return Collector.of(() -> new StringJoiner(" "), (j, s) -> {
			if (s.length() > 0) {
				j.add(s);
			}
		}, StringJoiner::merge, StringJoiner::toString);
	}
}
