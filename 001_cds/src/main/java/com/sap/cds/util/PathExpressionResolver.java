package com.sap.cds.util;

import com.sap.cds.CdsException;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Rewrites statements whose reference navigates associations, e.g. Authors[ID=5].books, into
 * statements on the last entity of the path.
 */
public class PathExpressionResolver {

	private final CdsModel cdsModel;
	private final CqnStructuredTypeRef ref;
	private final SessionContext session;

	private static class Entry {
		CdsEntity entity;
		Optional<CqnPredicate> expr;

		public Entry(CdsEntity entity, Optional<CqnPredicate> expr) {
			this.entity = entity;
			this.expr = expr;
		}
	}

	private PathExpressionResolver(CdsModel cdsModel, SessionContext session, CqnStructuredTypeRef ref) {
		this.cdsModel = cdsModel;
		this.session = session;
		this.ref = ref;
	}


	/**
	 * Resolves a path expression of the INSERT/UPSERT statement. In case of path expression, the FK fields used for associating the deeply inserted entries with the
	 * parent PK are calculated and added to all child entries. If parent PK value(s) of the child entries do not match the values provided in the FK fields, the
	 * explicitly provided values are overwritten.
	 *
	 * @param <S>
	 * @param cdsModel
	 * @param session
	 * @param statement
	 *            INSERT/UPSERT statement
	 * @return a resolved copy of the input statement where the target entity and the payload were modified to resemble the target path expression; or the input
	 *         statement if it did not contain a path expression
	 */
	public static <S extends CqnXsert> S resolvePath(CdsModel cdsModel, SessionContext session, S statement) {
		PathExpressionResolver per = new PathExpressionResolver(cdsModel, session, statement.ref());
		LinkedList<Entry> path = per.unfoldPathExpression();

		if (!isPathExpression(path)) {
			// A single segment with a filter is rejected. Without a filter the same statement
			// instance is returned.
			if(path.getFirst().expr.isPresent()) {
				throw new UnsupportedOperationException("Infix filters are not supported in Insert/Upsert statements: " + statement);
			}
			else {
				return statement;
			}
		}

		// The foreign key values come from the parent segment's filter alone. They are computed
		// once and copied into every entry, replacing payload values of the same name.
		List<Map<String, Object>> entries = addValues(statement.entries(), per.getTargetFkValues(parentEntry(path)));
		CdsEntity target = targetEntity(path);

		// The rebuilt statement carries over only the target entity and the entries.
		if (statement.isInsert()) {
			return (S) Insert.into(target).entries(entries);
		} else if (statement.isUpsert()) {
			return (S) Upsert.into(target).entries(entries);
		} else {
			// should never happen
			throw new IllegalStateException();
		}
	}

	/**
	 * Resolves a path expression of an UPDATE statement.
	 *
	 * @param cdsModel
	 * @param session
	 * @param update
	 *            UPDATE statement
	 * @return a new UPDATE statement on the target entity whose WHERE clause combines the original WHERE clause, the filter of the last path segment and, in
	 *         case of a path expression, the condition derived from the parent filter
	 */
	public static CqnUpdate resolvePath(CdsModel cdsModel, SessionContext session, CqnUpdate update) {
		PathExpressionResolver per = new PathExpressionResolver(cdsModel, session, update.ref());
		LinkedList<Entry> path = per.unfoldPathExpression();
		CqnPredicate wherePredicate;
		if (isPathExpression(path)) {
			// The result nests as filter AND (where AND parent condition).
			wherePredicate = conjunctPredicates(per.getOnConditionPredicate(parentEntry(path)), update.where(), path.getLast().expr);
		}
		else {
			// Null when there is neither a WHERE clause nor a filter.
			wherePredicate = conjunctPredicates(update.where(), path.getLast().expr);
		}
		return Update.entity(targetEntity(path)).entries(update.entries()).where(wherePredicate);
	}

	/**
	 * Resolves a path expression of a DELETE statement.
	 *
	 * @param cdsModel
	 * @param session
	 * @param delete
	 *            DELETE statement
	 * @return a new DELETE statement on the target entity whose WHERE clause combines the original WHERE clause, the filter of the last path segment and, in
	 *         case of a path expression, the condition derived from the parent filter
	 */
	public static CqnDelete resolvePath(CdsModel cdsModel, SessionContext session, CqnDelete delete) {
		PathExpressionResolver per = new PathExpressionResolver(cdsModel, session, delete.ref());
		LinkedList<Entry> path = per.unfoldPathExpression();
		CqnPredicate wherePredicate;
		if (isPathExpression(path)) {
			wherePredicate = conjunctPredicates(per.getOnConditionPredicate(parentEntry(path)), delete.where(), path.getLast().expr);
		}
		else {
			wherePredicate = conjunctPredicates(delete.where(), path.getLast().expr);
		}
		return Delete.from(targetEntity(path)).where(wherePredicate);
	}

	/**
	 * Resolves a path expression for cascade delete purposes. For each given entry a DELETE statement on the target entity is created that matches the
	 * entry's key values and, in case of a path expression, the FK values derived from the parent filter.
	 *
	 * @param cdsModel
	 * @param session
	 * @param ref
	 *            the structured type reference of the statement, can contain path expression
	 * @param entries
	 *            the entries to delete
	 * @return list of "delete where key-value pairs" statements
	 */
	public static List<CqnDelete> resolvePathCascadeDelete(CdsModel cdsModel, SessionContext session, CqnStructuredTypeRef ref, List<Map<String, Object>> entries) {
		PathExpressionResolver per = new PathExpressionResolver(cdsModel, session, ref);
		LinkedList<Entry> path = per.unfoldPathExpression();

		// The same foreign key values apply to every entry. Without a path they are empty, so only
		// the entry keys are matched.
		Map<String, Object> fkValues = isPathExpression(path) ? per.getTargetFkValues(parentEntry(path)) : Collections.emptyMap();
		return entries.stream()
				.map(e -> createDeleteStatement(cdsModel, targetEntity(path).getQualifiedName(), e, fkValues))
				.collect(Collectors.toList());
	}

	private static CqnPredicate conjunctPredicates(Optional<CqnPredicate> where, Optional<CqnPredicate> filter) {
		return Conjunction.and(where, filter).orElse(null);
	}

	@SafeVarargs
	private static CqnPredicate conjunctPredicates(CqnPredicate predicate, Optional<CqnPredicate>... otherPredicates) {
		CqnPredicate conjunction = predicate;
		for(Optional<CqnPredicate> pred : otherPredicates) {
			if(pred.isPresent()) {
				conjunction = new Conjunction(pred.get(), conjunction);
			}
		}
		return conjunction;
	}

	private static CqnDelete createDeleteStatement(CdsModel cdsModel, String entityName, Map<String, Object> values, Map<String, Object> fkValues) {
		// Association-typed keys are skipped. A missing scalar key throws in getValue before toMap
		// can see a null.
		Map<String, Object> keys = cdsModel.getEntity(entityName).keyElements().filter(k -> !k.getType().isAssociation()).collect(Collectors.toMap(CdsElement::getName, e -> getValue(e, values)));
		// Foreign key values are applied last and override entry values with the same name.
		keys.putAll(fkValues);
		return Delete.from(entityName).matching(keys);
	}

	private static Object getValue(CdsElement key, Map<String, Object> values) {
		Object val = values.get(key.getName());
		// An absent key and an explicit null value are both rejected.
		if (val == null) {
			throw new CdsException("Provided data is missing value for key '" + key + "'");
		}
		return val;
	}

	private Map<String, Object> getTargetFkValues(Entry parentEntry) {
		// The last segment names the association that leads from the parent entity to the target.
		String association = ref.lastSegment();
		CqnPredicate filter = parentEntry.expr.orElseThrow(() -> new UnsupportedOperationException(
				"Statements with path expression are only supported with filter by keys. Structured type reference: " + ref));
		CdsEntity entity = parentEntry.entity;
		// With reverse set, a filter such as ID = 5 gives {ID=5}. Keys compared to other
		// references give null.
		Map<String, Object> parentFilterValues = new OnConditionAnalyzer(association, filter, true).getParentPkValues();
		return calculateFkValues(entity, association, parentFilterValues);
	}

	private CqnPredicate getOnConditionPredicate(Entry parentEntry) {
		String association = ref.lastSegment();

		CqnPredicate filter = parentEntry.expr.orElseThrow(() -> new UnsupportedOperationException(
						"Statements with path expression are only supported with filter by keys. Structured type reference: " + ref));
		return new OnConditionAnalyzer(parentEntry.entity.getAssociation(association), true, session).getTargetPredicate(filter);
	}

	/**
	 * Returns the second-to-last entry and needs at least two. Callers check isPathExpression
	 * first.
	 */
	private static Entry parentEntry(LinkedList<Entry> path) {
		Iterator<Entry> iterator = path.descendingIterator();
		iterator.next();
		return iterator.next();
	}

	/*
	 * The target entity is the one to be modified
	 */
	private static CdsEntity targetEntity(LinkedList<Entry> path) {
		Iterator<Entry> iterator = path.descendingIterator();
		return iterator.next().entity;
	}

	/**
	 * Adds parent PK values to child entries either by setting, or overwriting the values.
	 *
	 * @param entries
	 *            entries provided by the user
	 * @param values
	 *            PK values of the parent entity
	 * @return copy of the input entries with parent PK values added to the entries
	 */
	private static List<Map<String, Object>> addValues(List<Map<String, Object>> entries, Map<String, Object> values) {
		// Each entry is copied into a new map, so the caller's maps are not modified by the putAll
		// below.
		List<Map<String, Object>> copy = entries.stream().map(HashMap::new).collect(Collectors.toList());
		copy.forEach(e -> e.putAll(values)); // overwrite or add provided values
		return copy;
	}

	/**
	 * Unfolds the target path into a list of entries representing the target path segments. The first entry of the list holds the root entity and its filter,
	 * the second entry holds the target entity of the second segment and its filter, and so on. The last entry in the list is the one to be modified by
	 * the statement.
	 *
	 * @return the unfolded path
	 */
	private LinkedList<Entry> unfoldPathExpression() {
		LinkedList<Entry> path = new LinkedList<>();
		path.add(new Entry(cdsModel.getEntity(ref.firstSegment()), ref.segments().get(0).filter()));

		if (ref.segments().size() > 1) {
			// nothing more to add if there's only the root segment
			ref.segments().stream().skip(1).forEach(s -> {
				// entity of the previous segment, which allows resolving of target entities
				CdsEntity e = path.getLast().entity;
				// Each later segment id is an association of the previous segment's entity, so
				// segments must be resolved in order.
				path.add(new Entry(e.getTargetOf(s.id()), s.filter()));
			});
		}
		return path;
	}

	/**
	 * Calculates FK values of the association based on the provided values.
	 *
	 * @param entity
	 * @param associationName
	 * @param values
	 * @return the FK values of the association
	 */
	private Map<String, Object> calculateFkValues(CdsEntity entity, String associationName, Map<String, Object> values) {
		CdsElement association = entity.getAssociation(associationName);

		// Only reverse associations are accepted here.
		if(!CdsModelUtils.isReverseAssociation(association)) {
			throw new UnsupportedOperationException("Path expressions in insert on forward mapped associations are not supported");
		}
		// For books.author_ID = ID and values {ID=5} this yields {author_ID=5}.
		return new OnConditionAnalyzer(association, true, session).getFkValues(values);
	}


	/*
	 * True if the path has more than one segment
	 */
	private static boolean isPathExpression(List<Entry> path) {
		return path.size() > 1;
	}

}
