package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.List;

/**
 * A mutable reference to a structured type. Renaming a segment or setting its filter changes the
 * reference in place.
 */
public interface StructuredTypeRef extends CqnStructuredTypeRef {

	StructuredTypeRef as(String alias);

	@Override
	List<RefSegment> segments();

	@Override
	default RefSegment rootSegment() {
		return segments().get(0);
	}

	@Override
	default RefSegment targetSegment() {
		return segments().get(segments().size() - 1);
	}
}
