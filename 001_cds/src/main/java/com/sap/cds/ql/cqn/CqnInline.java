package com.sap.cds.ql.cqn;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Items along a path selected as columns of the row, e.g. {@code author.{name, age}}.
 */
public interface CqnInline extends CqnSelectList {

	/**
	 * Ref and items are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Gives the items with the path of this inline put in front of their refs; aliases are kept.
	 * A star gives all elements at the path, nested inlines are unfolded too, and values that are
	 * no refs stay as they are.
	 */
	@Override
	default Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> allElementsOfPrefix) {
		return unfold(ref().segments(), items(), allElementsOfPrefix);
	}

	private static Stream<CqnSelectListItem> unfold(List<? extends CqnReference.Segment> prefix,
			List<CqnSelectListItem> items,
			Function<List<? extends CqnReference.Segment>, Stream<String>> allElementsOfPrefix) {
		return items.stream().flatMap(item -> {
			if (item.isStar()) {
				return allElementsOfPrefix.apply(prefix).map(name -> ElementRefImpl
						.element(path(prefix, Collections.singletonList(RefSegmentImpl.refSegment(name))))
						.withoutAlias());
			} else if (item.isValue() && item.asValue().value().isRef()) {
				CqnSelectListValue slv = item.asValue();
				ElementRef<?> ref = ElementRefImpl.element(path(prefix, slv.value().asRef().segments()));
				return Stream.of(slv.alias().isPresent() ? ref.as(slv.alias().get()) : ref.withoutAlias());
			} else if (item.isSelectList() && item.asSelectList().isInline()) {
				CqnSelectList inline = item.asSelectList();
				return unfold(path(prefix, inline.ref().segments()), inline.items(), allElementsOfPrefix);
			} else if (item.isSelectList()) {
				// an expand keeps its place, with the path put in front of its ref
				return Stream.of(ExpressionVisitor.copy(item, new CqnModifier() {
					@Override
					public CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
							List<CqnSortSpecification> orderBy, CqnLimit limit) {
						return CqnModifier.super.expand(StructuredTypeRefImpl.typeRef(path(prefix, ref.segments())),
								items, orderBy, limit);
					}
				}));
			}
			return Stream.of(item);
		});
	}

	private static List<RefSegment> path(List<? extends CqnReference.Segment> prefix,
			List<? extends CqnReference.Segment> segments) {
		List<RefSegment> path = RefSegmentImpl.copy(prefix);
		path.addAll(RefSegmentImpl.copy(segments));
		return path;
	}
}
