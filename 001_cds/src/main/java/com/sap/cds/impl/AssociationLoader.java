/*
 * Fills expanded associations into a result row by issuing follow-up selects. Values of
 * one-segment select-list items are collected first through addValueOfRootEntity; expand then
 * groups those values that belong to key elements by their declaring entity and builds one
 * injector per entity. Each injector turns every expand path into a select that starts at that
 * entity filtered by its key values and follows the path, then puts either a lazy loader or the
 * loaded data into the row under the path's last segment name. The collected values live in the
 * instance, so they must be added before expand is called.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssociationLoader {

	private final CdsDataStore dataStore;
	private final CdsStructuredType root;

	// values of directly selected elements of the root entity
	private final Map<CqnSelectListValue, Object> rootValues = new HashMap<>();

	public AssociationLoader(CdsDataStore dataStore, CdsStructuredType root) {
		this.dataStore = dataStore;
		this.root = root;
	}

	public void addValueOfRootEntity(CqnSelectListValue slv, Object value) {
		// Only non-null values of one-segment refs are kept: ID is kept, while author.name or a
		// null ID is not.
		if (value != null && slv.value().isRef() && slv.value().asRef().segments().size() == 1) {
			rootValues.put(slv, value);
		}
	}

	public void expand(CqnExpand expand, Map<String, Object> row) {
		// The cast requires the expand to be an ExpandBuilder; any other implementation raises a
		// ClassCastException.
		boolean lazy = ((ExpandBuilder) expand).lazy();
		expand(stream(expand.ref()), expand.items(), expand.limit(), expand.orderBy(), row, lazy);
	}

	public void expand(Stream<CqnStructuredTypeRef> paths, List<CqnSelectListItem> slis,
			Optional<CqnLimit> limit, List<CqnSortSpecification> orderBy, Map<String, Object> row, boolean lazy) {
		// Without a data store the row is left unchanged. The paths are collected into a list
		// because each injector walks all of them.
		if (dataStore != null) {
			List<CqnStructuredTypeRef> p = paths.collect(Collectors.toList());
			injectors().forEach(i -> i.injectInto(row, p, slis, limit, orderBy, lazy));
		}
	}

	private Stream<CqnStructuredTypeRef> stream(CqnStructuredTypeRef prefix) {
		// A lone * expands to one path per association of the root.
		if (prefix.segments().size() == 1 && prefix.segments().get(0).id().equals("*")) {
			return root.associations()
					.map(a -> StructuredTypeRefImpl.typeRef(a.getName()));
		}
		return Stream.of(prefix);
	}

	private Stream<LazyAssociationLoaderInjector> injectors() {
		// If no collected value belongs to a key element, no injector is created and the row gets
		// no expanded entries.
		Map<CdsEntity, Map<String, Object>> keys = new HashMap<>();
		rootValues.forEach((sli, value) -> {
			Optional<CdsElement> keyElement = getKeyElement(sli);
			keyElement.ifPresent(key -> {
				CdsEntity declaringEntity = (CdsEntity) key.getDeclaringType();
				keys.computeIfAbsent(declaringEntity, e -> new HashMap<>()).put(key.getName(), value);
			});
		});
		return keys.entrySet().stream()
				.map(e -> new LazyAssociationLoaderInjector(e.getKey(), e.getValue()));
	}

	private Optional<CdsElement> getKeyElement(CqnSelectListItem sli) {
		KeyFilter keyFilter = new KeyFilter();
		sli.accept(keyFilter);
		return keyFilter.keyElement();
	}

	private class LazyAssociationLoaderInjector {
		private CdsEntity entity;
		private Map<String, Object> keyValues;

		LazyAssociationLoaderInjector(CdsEntity entity, Map<String, Object> keyValues) {
			this.entity = entity;
			this.keyValues = keyValues;
		}

		private void injectInto(Map<String, Object> row, Collection<CqnStructuredTypeRef> paths,
				List<CqnSelectListItem> slis, Optional<CqnLimit> limit, List<CqnSortSpecification> orderBy,
				boolean lazy) {
			paths.forEach(path -> injectInto(row, relativePath(entity, path), slis, limit, orderBy, lazy));
		}

		private void injectInto(Map<String, Object> row, CqnStructuredTypeRef path, List<CqnSelectListItem> slis,
				Optional<CqnLimit> limit, List<CqnSortSpecification> orderBy, boolean lazy) {
			CqnSelect query = query(path, slis, limit, orderBy);
			// The last association of the path decides: to-one yields a LazyRowImpl, to-many a
			// LazyResultImpl.
			Lazy loader = singleValued(entity, path)
					? new LazyRowImpl(dataStore, query)
					: new LazyResultImpl(dataStore, query);
			String assocName = name(path);
			// A lazy expand stores the loader itself; otherwise the query runs at once, one per
			// path and entity.
			if (lazy) {
				row.put(assocName, loader);
			}
			else {
				row.put(assocName, loader.loadData());
			}
		}

		/*
		 * Creates a path that is relative to the actual entity. This is required for
		 * nested/recursive paths like "toRoot/children/toRoot"
		 */
		private CqnStructuredTypeRef relativePath(CdsEntity entity, CqnStructuredTypeRef path) {
			// Walks the path from the root; segments up to the one reaching this entity are
			// dropped and later ones kept, e.g. path toRoot/children/toRoot with the entity
			// reached at children gives toRoot. Segments that are no association of the current
			// type are skipped.
			if (!root.getQualifiedName().equals(entity.getQualifiedName())) {
				List<CqnReference.Segment> segments = new ArrayList<>();
				CdsStructuredType e = root;
				boolean add = false;
				for (CqnReference.Segment seg : path.segments()) {
					if (e.findAssociation(seg.id()).isPresent()) {
						e = e.getTargetOf(seg.id());
						if (add) {
							segments.add(seg);
						}
						else if (e.getQualifiedName().equals(entity.getQualifiedName())) {
							add = true;
						}
					}
				}
				// Empty when the path never reaches this entity or reaches it only at its last
				// segment.
				if (segments.isEmpty()) {
					throw new IllegalStateException("Cannot resolve path: " + entity + "." + path);
				}
				return StructuredTypeRefImpl.typeRef(segments);
			}
			return path;
		}

		private boolean singleValued(CdsEntity entity, CqnStructuredTypeRef path) {
			CdsEntity e = entity;
			CdsElement association = null;
			for (CqnReference.Segment seg : path.segments()) {
				String assocName = seg.id();
				association = e.getAssociation(assocName);
				e = e.getTargetOf(assocName);
			}
			// An empty path leaves association null and is rejected here.
			if (association == null) {
				throw new CdsException(
						"Missing association for Entity " + e.getName() + ", under Path " + path.toJson() + ".");
			}
			return CdsModelUtils.isSingleValued(association.getType());
		}

		private String name(CqnStructuredTypeRef path) {
			return path.segments().get(path.segments().size() - 1).id();
		}

		private CqnSelect query(CqnStructuredTypeRef path, List<CqnSelectListItem> slis,
				Optional<CqnLimit> limit, List<CqnSortSpecification> orderBy) {
			// Every key name of the entity must be among the collected values, or a CdsException
			// asks to add the keys to the projection.
			if (!keyValues.keySet().containsAll(CdsModelUtils.keyNames(entity))) {
				throw new CdsException("Missing key values for entity "
						+ entity.getQualifiedName() + ". Please add all keys to the projection.");
			}
			List<CqnReference.Segment> segments = new ArrayList<>();
			// The query starts at the entity filtered by its key values and then follows the path,
			// e.g. Books where ID = 1 then author; columns and ordering come from the expand.
			segments.add(RefSegmentImpl.refSegment(entity.getQualifiedName(), ExpressionImpl.matching(keyValues)));
			segments.addAll(path.segments());
			Select<?> query = SelectBuilder
					.from(StructuredTypeRefImpl.typeRef(segments))
					.columns(slis)
					.orderBy(orderBy);
			// An absent limit sets none; a present one passes its top and skip.
			limit.ifPresent(l -> query.limit(l.top(), l.skip()));
			return query;
		}

	}

	/**
	 * Remembers the root key element a select-list item refers to; if several refs resolve to
	 * keys, the last one visited wins, and refs that resolve to no element are ignored.
	 */
	private class KeyFilter implements CqnVisitor {
		private CdsElement keyElement;

		@Override
		public void visit(CqnElementRef ref) {
			CdsElement e = CdsModelUtils.element(root, ref);
			if (e != null) {
				if (e.isKey()) {
					keyElement = e;
				}
			}
		}

		Optional<CdsElement> keyElement() {
			return Optional.ofNullable(keyElement);
		}

	}
}
