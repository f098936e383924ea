/*
 * A reference segment made of an id and an optional filter predicate, both changeable in place.
 * The copy methods build new segments from any CqnReference segments and copy filters with
 * ExpressionVisitor.copy. A segment without a filter is written as a bare JSON string; with a
 * filter it becomes an object with "id" and "where".
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RefSegmentImpl extends AbstractJSONizable implements RefSegment {

	private String id;
	private CqnPredicate filter;
	
	private RefSegmentImpl(String id, CqnPredicate filter) {
		this.id = id;
		this.filter = filter;
	}

	public static RefSegment refSegment(String id, CqnPredicate filter) {
		return new RefSegmentImpl(id, filter);
	}

	public static RefSegment refSegment(String id) {
		return new RefSegmentImpl(id, null);
	}

	public static RefSegment copy(CqnReference.Segment segment) {
		// The filter is deep-copied rather than shared; a segment with no filter keeps a null
		// filter.
		CqnPredicate filter = segment.filter().map(ExpressionVisitor::copy).orElse(null);
		return refSegment(segment.id(), filter);
	}

	public static List<RefSegment> copy(List<? extends CqnReference.Segment> segments) {
		List<RefSegment> copy = new ArrayList<>();
		// Keeps the order of the input; an empty list gives an empty list.
		segments.forEach(s -> copy.add(copy(s)));
		return copy;
	}

	@Override
	public Optional<CqnPredicate> filter() {
		return Optional.ofNullable(filter);
	}
	
	@Override
	public String id() {
		return id;
	}

	@Override
	public RefSegment id(String id) {
		this.id = id;
		return this;
	}

	@Override
	public RefSegment filter(CqnPredicate filter) {
		this.filter = filter;
		return this;
	}
	
	@Override
	public String toJson() {
		if(filter != null) {
			// For example id "books" with a filter gives {"id":"books","where":...}; without a
			// filter the result is just "books".
			return Jsonizer.object("id", id).put("where", filter).toJson();
		}
		return Jsonizer.json(id);
	}
	
	/**
	 * Same effect as filter(null), but returns nothing.
	 */
	public void clearFilter() {
		this.filter = null;
	}
}
