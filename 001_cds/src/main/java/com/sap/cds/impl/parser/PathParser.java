package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;

import java.util.ArrayList;
import java.util.List;

public class PathParser {

	private PathParser() {
	}

	/**
	 * Each path is split on literal dots, one segment each, e.g. "author.name" gives author and
	 * name.
	 */
	public static List<RefSegment> segments(String... path) {
		List<RefSegment> segments = new ArrayList<>();
		for (String p : path) {
			for (String id : p.split("\\.")) {
				segments.add(RefSegmentImpl.refSegment(id));
			}
		}
		return segments;
	}
}
