package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.List;

/**
 * A reference to an element. Added to a select list it becomes a select list value.
 */
public interface ElementRef<T> extends Value<T>, CqnElementRef, CqnSelectListItem {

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

	CqnSortSpecification asc();

	CqnSortSpecification desc();
}
