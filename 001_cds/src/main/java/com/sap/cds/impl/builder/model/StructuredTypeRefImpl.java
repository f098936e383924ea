package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A reference to a structured type, optionally with an alias. The list of segments is fixed; the
 * segments themselves are mutable.
 */
public class StructuredTypeRefImpl implements StructuredTypeRef {

	private final List<RefSegment> segments = new ArrayList<>();
	private String alias;

	private StructuredTypeRefImpl(List<? extends CqnReference.Segment> segments) {
		// RefSegments are taken as they are; other segments are copied into one.
		segments.forEach(s -> this.segments.add(s instanceof RefSegment ? (RefSegment) s : RefSegmentImpl.copy(s)));
	}

	/**
	 * One segment per name.
	 */
	public static StructuredTypeRef typeRef(String... names) {
		List<RefSegment> segments = new ArrayList<>();
		for (String name : names) {
			segments.add(RefSegmentImpl.refSegment(name));
		}
		return new StructuredTypeRefImpl(segments);
	}

	public static StructuredTypeRef typeRef(List<? extends CqnReference.Segment> segments) {
		return new StructuredTypeRefImpl(segments);
	}

	/**
	 * The type's own ref, not a copy.
	 */
	public static StructuredTypeRef typeRef(StructuredType<?> type) {
		return type.asRef();
	}

	@Override
	public StructuredTypeRef as(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public List<RefSegment> segments() {
		return Collections.unmodifiableList(segments);
	}

	/**
	 * {"ref":[segments], "as":alias}, the alias only when set.
	 */
	@Override
	public String toJson() {
		Jsonizer json = Jsonizer.object("ref", segments);
		alias().ifPresent(a -> json.put("as", a));
		return json.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
