/*
 * Represents a reference to an element as an ordered list of path segments. Factory methods either
 * parse dotted paths or join existing segment lists, and all of them end in the private
 * constructor. The constructor copies the segment entries into its own list and caches the last
 * segment's id, which then serves as the display name. Segments are exposed only as a read-only
 * view.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ElementRefImpl<T> extends AbstractValue<T> implements ElementRef<T> {

	private final String lastSegment;
	private final LinkedList<RefSegment> segments = new LinkedList<>();

	/**
	 * Empty input is rejected with CqnSyntaxException, so getLast() below always finds an element.
	 */
	private ElementRefImpl(List<RefSegment> segments) {
		if (segments.isEmpty()) {
			throw new CqnSyntaxException("Reference segments must not be empty");
		}

		this.segments.addAll(segments);
		this.lastSegment = this.segments.getLast().id();
	}

	/**
	 * The parent's segments come first, followed by the segments PathParser produces from path.
	 */
	public static <T> ElementRef<T> element(final CqnStructuredTypeRef parent, final String path) {
		final List<RefSegment> segments = RefSegmentImpl.copy(parent.segments());
		segments.addAll(PathParser.segments(path));
		return new ElementRefImpl<>(segments);
	}

	public static <T> ElementRef<T> parse(final String path) {
		return element(PathParser.segments(path));
	}

	/**
	 * Refers to the $key element; ExpressionImpl.byId compares this ref with an id value.
	 */
	public static <T> ElementRef<T> key() {
		return element("$key");
	}

	public static <T> ElementRef<T> element(final String... path) {
		return element(PathParser.segments(path));
	}

	/**
	 * The prefix goes first and the ref's own segments after it; the result's type parameter is
	 * always Object.
	 */
	public static ElementRef<Object> element(final List<? extends CqnReference.Segment> prefix, final CqnElementRef ref) {
		final List<CqnReference.Segment> segments = new ArrayList<>(prefix);
		segments.addAll(ref.segments());
		return element(segments);
	}

	/**
	 * Unchecked cast of the segment list. The constructor then adds the entries to its own list,
	 * so later changes to the caller's list do not reach this reference.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> ElementRef<T> element(final List<? extends CqnReference.Segment> segments) {
		return new ElementRefImpl<>((List) segments);
	}

	@Override
	public CqnSortSpecification asc() {
		return SortSpecBuilder.by(this).asc().build();
	}

	@Override
	public CqnSortSpecification desc() {
		return SortSpecBuilder.by(this).desc().build();
	}

	@Override
	public List<RefSegment> segments() {
		return Collections.unmodifiableList(segments);
	}

	@Override
	public String displayName() {
		return lastSegment;
	}

	@Override
	public Optional<String> alias() {
		return Optional.empty();
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("ref", segments());
	}

}
