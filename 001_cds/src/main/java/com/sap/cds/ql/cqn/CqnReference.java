package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * A path of segments, e.g. {@code Books[ID=1].author}.
 */
public interface CqnReference extends CqnToken {

	List<? extends Segment> segments();

	default String firstSegment() {
		return rootSegment().id();
	}

	default String lastSegment() {
		return targetSegment().id();
	}

	default Segment rootSegment() {
		return segments().get(0);
	}

	default Segment targetSegment() {
		List<? extends Segment> segments = segments();
		return segments.get(segments.size() - 1);
	}

	Optional<String> alias();

	/**
	 * A segment of a path with an optional infix filter.
	 */
	interface Segment {

		String id();

		Optional<CqnPredicate> filter();
	}
}
