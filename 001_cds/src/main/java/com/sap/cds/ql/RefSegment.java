package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

/**
 * A mutable ref segment: id and filter are changed in place.
 */
public interface RefSegment extends CqnReference.Segment {

	RefSegment id(String id);

	RefSegment filter(CqnPredicate filter);
}
