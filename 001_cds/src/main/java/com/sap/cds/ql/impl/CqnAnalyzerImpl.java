/*
 * Resolves the segments of a CQN reference or statement against a CDS model and pulls entity key
 * values out of the filters. Each analyze method pairs every ref segment with its entity as a
 * ResolvedSeg and wraps them in a Result. Result also keeps the statement's where clause, but
 * applies it only when targetKeys asks for the last segment's keys. Keys are read by KeyExtractor,
 * a visitor that fills a map of the entity's key names from equality and IN predicates. It resets
 * that map on OR and nulls keys under negation. resolveRefItems maps select-list refs to model
 * elements, and origin() follows a projection back to its source item.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.ResolvedRefItem;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CqnAnalyzerImpl implements CqnAnalyzer.CqnAnalyzerSPI {

	@Override
	public AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref) {
		// Segments are built with an empty where, so each one carries only its own path filter.
		List<ResolvedSegment> segments = resolveSegments(model, ref.segments());
		return new Result(segments, Optional.empty());
	}

	@Override
	public AnalysisResult analyze(CdsModel model, CqnSelect select) {
		List<ResolvedSegment> segments = resolveSegments(model, select.ref().segments());
		return new Result(segments, select.where());
	}

	@Override
	public AnalysisResult analyze(CdsModel model, CqnUpdate update) {
		List<ResolvedSegment> segments = resolveSegments(model, update.ref().segments());
		return new Result(segments, update.where());
	}

	@Override
	public AnalysisResult analyze(CdsModel model, CqnDelete delete) {
		List<ResolvedSegment> segments = resolveSegments(model, delete.ref().segments());
		return new Result(segments, delete.where());
	}

	@Override
	public Iterable<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query) {
		// Accepts every select-list item; origin() passes a narrower filter instead.
		return resolveRefItems(model, query, i -> true);
	}

	private static List<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query,
			Predicate<CqnSelectListValue> filter) {
		CqnSource from = query.from();
		// Only a ref source is resolved; any other kind of source yields an empty list.
		if (from.isRef()) {
			CdsEntity target = CdsModelUtils.entity(model, from.asRef());
			// Expands a star against the source entity, so each selected element appears as an
			// explicit ref before filtering.
			query = CqnStatementUtils.resolveStar(query, target);
			return CqnStatementUtils.selectedRefs(query).filter(filter)
					.map(r -> new ResolvedRef(model, target, r))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private List<ResolvedSegment> resolveSegments(CdsModel model, List<? extends CqnReference.Segment> segments) {
		// Pairs segments and entities by index, so entities.get(i) must be the entity reached by
		// segments.get(i).
		List<CdsEntity> entities = CdsModelUtils.entities(model, segments);
		return IntStream.range(0, segments.size())
				.mapToObj(i -> new ResolvedSeg(segments.get(i), entities.get(i), Optional.empty()))
				.collect(Collectors.toList());
	}

	/**
	 * Uses only the segment's own filter. With no filter the result is an empty map, unlike
	 * ResolvedSeg.keys(), which would list every key name with a null value.
	 */
	public static Map<String, Object> extractKeys(CqnReference.Segment seg, CdsEntity entity) {
		Optional<CqnPredicate> filter = seg.filter();
		if (filter.isPresent()) {
			return new ResolvedSeg(seg, entity, filter).keys();
		}
		else {
			return Collections.emptyMap();
		}
	}

	private static class ResolvedRef implements ResolvedRefItem {

		private final CdsModel model;
		private final CdsEntity entity;
		private final CqnSelectListValue value;

		private ResolvedRef(CdsModel model, CdsEntity entity, CqnSelectListValue value) {
			this.model = model;
			this.entity = entity;
			this.value = value;
		}

		@Override
		public String displayName() {
			return value.displayName();
		}

		@Override
		public CqnElementRef ref() {
			return value.value().asRef();
		}

		@Override
		public CdsElement element() {
			return CdsModelUtils.element(entity, ref());
		}

		@Override
		public Optional<ResolvedRefItem> origin() {

			// If the entity is defined by a query, this looks in that query's select list for the
			// item whose display name equals this ref's last segment. It returns the first match,
			// and is empty when there is no projection or no match.
			Optional<CqnSelect> projection = entity.query();
			if (projection.isPresent()) {
				List<ResolvedRefItem> items = resolveRefItems(model, projection.get(),
						i -> i.displayName().equals(ref().lastSegment()));
				if (!items.isEmpty()) {
					return Optional.of(items.get(0));
				}
			}
			return Optional.empty();
		}

	}

	private static class Result implements AnalysisResult {

		private final List<ResolvedSegment> segments;
		private final Optional<CqnPredicate> where;

		public Result(List<ResolvedSegment> segments, Optional<CqnPredicate> where) {
			// Copies the list, so later changes to the caller's list do not reach this result.
			this.segments = new ArrayList<>(segments);
			this.where = where;
		}

		@Override
		public Iterator<ResolvedSegment> iterator() {
			return segments.iterator();
		}

		@Override
		public Iterator<ResolvedSegment> reverse() {
			// Starts the cursor past the last element, so previous() walks from target back to
			// root.
			ListIterator<ResolvedSegment> li = segments.listIterator(segments.size());
			return new Iterator<ResolvedSegment>() {

				@Override
				public boolean hasNext() {
					return li.hasPrevious();
				}

				@Override
				public ResolvedSegment next() {
					return li.previous();
				}
			};
		}

		@Override
		public CdsEntity rootEntity() {
			// Needs at least one segment; get(0) throws IndexOutOfBoundsException on an empty
			// list.
			return segments.get(0).entity();
		}

		@Override
		public Map<String, Object> rootKeys() {
			return segments.get(0).keys();
		}

		@Override
		public CdsEntity targetEntity() {
			return segments.get(segments.size() - 1).entity();
		}

		@Override
		public Map<String, Object> targetKeys() {
			// The where clause is added on top of the target segment's own filter, so keys come
			// from both, and conflicting values between them make the result ambiguous.
			ResolvedSegment target = segments.get(segments.size() - 1);
			if (where.isPresent()) {
				return new ResolvedSeg(target.segment(), target.entity(), where).keys();
			}
			else {
				return target.keys();
			}
		}
	}

	private static class ResolvedSeg implements ResolvedSegment {

		private final CqnReference.Segment segment;
		private final CdsEntity entity;
		/**
		 * Holds the segment filter first and then an optional where, so at most two entries.
		 */
		private final List<CqnPredicate> filters = new ArrayList<>(1);

		private ResolvedSeg(CqnReference.Segment segment, CdsEntity entity, Optional<CqnPredicate> where) {
			this.segment = segment;
			this.entity = entity;
			segment.filter().ifPresent(filters::add);
			where.ifPresent(filters::add);
		}

		@Override
		public CqnReference.Segment segment() {
			return segment;
		}

		@Override
		public CdsEntity entity() {
			return entity;
		}

		@Override
		public Map<String, Object> keys() {
			// Example: for key elements {ID}, the map starts as {ID=null}, and a filter ID = 5
			// turns it into {ID=5}. Comparisons on non-key elements leave it unchanged.
			Map<String, Object> keys = keyMap(entity);
			CqnVisitor keyExtractor = KeyExtractor.addKeyValues(keys);
			filters.forEach(f -> f.accept(keyExtractor));
			return keys;
		}

		private static Map<String, Object> keyMap(CdsEntity entity) {
			Map<String, Object> keys = new HashMap<>();
			entity.keyElements().map(CdsElement::getName).forEach(k -> keys.put(k, null));
			return keys;
		}
	}

	/**
	 * One extractor shares the map across all visited predicates; once ambiguous becomes true, no
	 * further values are added.
	 */
	private static final class KeyExtractor implements CqnVisitor {

		private final Map<String, Object> keys;
		private boolean ambiguous;
		private boolean add;

		private KeyExtractor(Map<String, Object> keys, boolean add) {
			this.keys = keys;
			this.add = add;
		}

		static KeyExtractor addKeyValues(Map<String, Object> keys) {
			return new KeyExtractor(keys, true);
		}

		static KeyExtractor removeKeyValues(Map<String, Object> keys) {
			return new KeyExtractor(keys, false);
		}

		@Override
		public void visit(CqnComparisonPredicate predicate) {
			// Only EQ counts, and the element ref may stand on either side of it.
			if (predicate.operator() == CqnComparisonPredicate.Operator.EQ) {
				CqnValue left = predicate.left();
				CqnValue right = predicate.right();
				if (left instanceof CqnElementRef) {
					addKey((CqnElementRef) left, right);
				} else if (right instanceof CqnElementRef) {
					addKey((CqnElementRef) right, left);
				}
			}
		}

		@Override
		public void visit(CqnInPredicate in) {
			CqnValue lhs = in.value();
			if (lhs instanceof CqnElementRef) {
				// Each IN value is added in turn. ID in (1) yields ID=1, while ID in (1, 2) puts
				// 1, then sees the different 2, marks the map ambiguous and clears it.
				in.values().forEach(v -> addKey((CqnElementRef) lhs, v));
			}
		}

		@Override
		public void visit(CqnConnectivePredicate con) {
			if (con.operator() == CqnConnectivePredicate.Operator.OR) {
				// A key compared under OR has no single value, so every key goes back to null.
				clearKeyValues();
			}
		}

		@Override
		public void visit(CqnNegation neg) {
			// The negated subtree is visited in remove mode on the same map, so keys compared
			// under NOT are set to null rather than filled.
			neg.predicate().accept(removeKeyValues(keys));
		}

		private void clearKeyValues() {
			keys.keySet().forEach(k -> keys.put(k, null));
		}

		private void addKey(CqnElementRef element, CqnValue value) {
			// Only single-segment refs count; paths such as author.ID are ignored.
			if (element.segments().size() == 1) {
				// "$key" stands for the first name the HashMap yields, which is the key itself
				// when the entity has one key element.
				String name = "$key".equals(element.displayName())
						? keys.keySet().iterator().next() : element.displayName();
				// Names that are not entity keys are ignored, as is everything after an ambiguity.
				if (!ambiguous && keys.containsKey(name)) {
					if (add) {
						Object val = value(value);
						Object oldVal = keys.put(name, val);
						// The same value repeated keeps the key. A different non-null value, for
						// example ID = 1 and ID = 2, marks the map ambiguous and clears all keys.
						if (oldVal != null && !Objects.equals(oldVal, val)) {
							ambiguous = true;
							clearKeyValues();
						}
					}
					else {
						keys.put(name, null);
					}
				}
			}
		}

		private Object value(CqnValue value) {
			// Literals are unwrapped and a null value gives null; any other CqnValue, such as a
			// parameter, is stored as it stands.
			if (value.isLiteral()) {
				return value.asLiteral().value();
			}
			else if (value.isNullValue()) {
				return null;
			}
			else {
				return value;
			}
		}
	}
}
