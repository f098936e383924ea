/*
 * A fluent handle on an entity or association path. It hands out element references, navigates to
 * nested paths, and builds filters, expand and inline select lists, and EXISTS subqueries. Each
 * instance pairs a structured type reference with a relative flag. Relative instances prefix
 * element paths with their own segments, while non-relative ones, such as those made from an
 * entity name, return bare paths. The shared BUILDER instance has no segments and is what the
 * lambdas passed to filter, expand, inline and exists receive, so refs built inside them start
 * unanchored. Navigation creates new instances, but filter changes the last segment of the
 * existing ref.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.annotations.Beta;
import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StructuredTypeImpl implements StructuredType<StructuredTypeImpl> {

	private final StructuredTypeRef ref;
	private final boolean relative;

	/**
	 * Shared, non-relative, and with an empty ref. It cannot take filter(), because filter needs a
	 * last segment.
	 */
	private static final StructuredTypeImpl BUILDER = new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(Collections.emptyList()), false);

	private StructuredTypeImpl(StructuredTypeRef ref, boolean relative) {
		this.ref = ref;
		this.relative = relative;
	}

	public static StructuredTypeImpl builder() {
		return BUILDER;
	}

	public static StructuredTypeImpl structuredType(String entityName) {
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(entityName), false);
	}

	public static StructuredTypeImpl structuredType(CqnStructuredTypeRef ref) {
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(ref.segments()), true);
	}

	public static StructuredTypeImpl structuredType(StructuredTypeRef ref) {
		return new StructuredTypeImpl(ref, true);
	}

	/**
	 * Example: structuredType("Books").get("title") yields a ref to title alone. By contrast,
	 * structuredType("Books").to("author").get("name") yields the segments of Books and author
	 * followed by name, because to() marks its result relative.
	 */
	@Override
	public final <E> ElementRef<E> get(String path) {
		if (relative) {
			return ElementRefImpl.element(this.ref, path);
		} else {
			return ElementRefImpl.parse(path);
		}
	}

	/**
	 * The class argument only fixes the generic result type and is not checked.
	 */
	@Override
	public final <E> ElementRef<E> get(String path, Class<E> type) {
		return get(path);
	}

	@Override
	public <T extends StructuredType<T>> T to(String path, Class<T> type) {
		return StructuredTypeProxy.create(to(path), type);
	}

	@Override
	public StructuredTypeImpl to(String path) {
		return to(PathParser.segments(path));
	}

	/**
	 * Builds a new segment list from this ref's segments plus the path and always returns a
	 * relative instance; this instance's ref is not touched.
	 */
	private StructuredTypeImpl to(Iterable<? extends CqnReference.Segment> path) {
		List<RefSegment> segments = RefSegmentImpl.copy(ref.segments());
		path.forEach(seg -> {
			segments.add(RefSegmentImpl.copy(seg));
		});
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(segments), true);
	}

	/**
	 * Attaches the predicate to the last segment of the existing ref in place and returns this.
	 * The ref must have at least one segment.
	 */
	@Override
	public final StructuredTypeImpl filter(CqnPredicate pred) {
		ref.segments().get(ref.segments().size() - 1).filter(pred);
		return this;
	}

	/**
	 * The function receives BUILDER, so any element refs it builds are bare, unprefixed paths.
	 */
	@Override
	public final StructuredTypeImpl filter(Function<StructuredTypeImpl, CqnPredicate> p) {
		return filter(p.apply(getType()));
	}

	@Override
    public StructuredTypeImpl matching(Map<String, ?> values) {
		return filter(ExpressionImpl.matching(values));
	}

	/**
	 * Like expand(), but passes true as the second argument to ExpandBuilder.expand.
	 */
	@Beta
	public final Expand<StructuredTypeImpl> lazy() {
		return ExpandBuilder.expand(this, true).all();
	}

	@Override
    public final Expand<StructuredTypeImpl> expand() {
		return ExpandBuilder.expand(this).all();
	}

	@Override
	public final Expand<StructuredTypeImpl> expand(List<Function<StructuredTypeImpl, CqnSelectListItem>> items) {
		List<CqnSelectListItem> slis = items.stream()
			.map(f -> {
				return f.apply(getType());
			})
			.collect(Collectors.toList());
		return expand((Iterable<CqnSelectListItem>)slis);
	}

	@Override
    public final Expand<StructuredTypeImpl> expand(String... refs) {
		List<CqnSelectListItem> slis = Arrays.stream(refs)
			.map(ElementRefImpl::parse)
			.collect(Collectors.toList());
		return expand((Iterable<CqnSelectListItem>)slis);
	}

	@Override
	public Expand<StructuredTypeImpl> expand(CqnSelectListItem... items) {
		return expand((Iterable<CqnSelectListItem>)Arrays.asList(items));
	}

	/**
	 * Every expand overload ends here. String refs are first parsed into element refs, and
	 * functions are first applied to BUILDER.
	 */
	@Override
	public Expand<StructuredTypeImpl> expand(Iterable<CqnSelectListItem> items) {
		return ExpandBuilder.expand(this).items(items);
	}


	@Override
    public final SelectList inline() {
		return InlineBuilder.inline(ref).all();
	}

	@Override
	public final SelectList inline(List<Function<StructuredTypeImpl, CqnSelectListItem>> items) {
		List<CqnSelectListItem> slis = items.stream()
			.map(f -> f.apply(getType()))
			.collect(Collectors.toList());
		return inline((Iterable<CqnSelectListItem>)slis);
	}

	@Override
	public final SelectList inline(String... refs) {
		List<CqnSelectListItem> slis = Arrays.stream(refs)
			.map(ElementRefImpl::parse)
			.collect(Collectors.toList());
		return inline((Iterable<CqnSelectListItem>)slis);
	}

	@Override
	public SelectList inline(CqnSelectListItem... items) {
		return inline((Iterable<CqnSelectListItem>)Arrays.asList(items));
	}

	/**
	 * Unlike expand, which passes this instance, inline passes only the ref to InlineBuilder.
	 */
	@Override
	public SelectList inline(Iterable<CqnSelectListItem> items) {
		return InlineBuilder.inline(ref).items(items);
	}

	@Override
	public final StructuredTypeImpl getType() {
		return BUILDER;
	}

	@Override
	public final CqnSelectListItem _all() {
		return CQL.star();
	}

	@Override
	public void accept(CqnVisitor visitor) {
		ref.accept(visitor);
	}

	@Override
	public String toJson() {
		return ref.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public boolean isRef() {
		return true;
	}

	@Override
	public StructuredTypeRef asRef() {
		return ref;
	}

    /**
     * The lambda gets a relative type whose path is $outer, so o.get("id") inside it becomes
     * $outer.id. The Select it returns is wrapped in an ExistsSubQuery.
     */
    @Override
    public Predicate exists(Function<StructuredTypeImpl, Select<?>> query) {
        // the subquery refers to the enclosing query via '$outer'
        StructuredTypeImpl outer = getType().to("$outer");
        Select<?> subQuery = query.apply(outer);
        return new ExistsSubQuery(subQuery);
    }

}
