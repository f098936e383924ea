package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.Iterator;
import java.util.Optional;

public class ProjectionUtils {

	private ProjectionUtils() {

	}

	/**
	 * Returns true for projections on views that are aliases (without any joins)
	 * of the underlying entity and don't use other features that might affect the
	 * target of any DML statement.
	 */
	public static boolean isSupportedProjection(CqnSelect select) {
		// Only a plain alias qualifies: no items or a single star, and no excluding, having, group
		// by or where. Its source must be a single segment.
		return (select.items().isEmpty()
				|| select.items().size() == 1 && select.items().get(0).isStar())
				&& select.excluding().isEmpty()
				&& !select.having().isPresent()
				&& select.groupBy().isEmpty()
				&& !select.where().isPresent()
				&& select.ref().segments().size() == 1;
	}

	/**
	 * Resolves the entity projections of a given statement. To achieve this a
	 * given statement is subsequently passed to
	 * {@link #resolve(CqnStatement, CdsModel)} and the result of the resolution is
	 * also (re-)passed to it again until the returned statement does not modify the
	 * input statement anymore.
	 *
	 * @param statement any kind of {@link CqnStatement} with or w/o nested queries
	 *
	 * @return a copy of the resolved {@link CqnStatement} if it changed, or the
	 *         same instance as the input otherwise
	 */
	public static <T extends CqnStatement> T resolveAll(T statement, CdsModel model) {
		// Each pass unwraps at most one projection layer at the root, e.g. A on B on C takes two
		// changing passes. The loop stops when resolve hands back the same instance, which it does
		// whenever nothing changed.
		T previous;
		do {
			previous = statement;
			statement = resolve(previous, model);
		} while (previous != statement);
		return statement;
	}

	/**
	 * Resolves all supported projections in a statement that affect the root query
	 * path ref.
	 *
	 * @param statement any kind of {@link CqnStatement} with or w/o nested queries
	 *
	 * @return a copy of the resolved {@link CqnStatement} if it changed, or the
	 *         same instance as the input otherwise
	 */
	public static <T extends CqnStatement> T resolve(T statement, CdsModel model) {

		// Retrieve analysis result from Cqn analyzer
		CqnAnalyzer analyzer = CqnAnalyzer.create(model);
		CqnStructuredTypeRef ref = statement.ref();
		AnalysisResult analysis = analyzer.analyze(ref);
		Iterator<ResolvedSegment> segmentIterator = analysis.iterator();

		if (ref.segments().isEmpty()) {
			// a statement path cannot be empty
			throw new IllegalStateException("statement has no path at all");

		}
		T resolved = statement;
		// get the first segment
		CdsEntity root = segmentIterator.next().entity();
		Optional<CqnSelect> query = root.query();
		if (query.isPresent()) {
			// check whether the projection is supported for resolving and
			// don't resolve entities with valid from/to elements, except for inserts
			CqnSelect projection = query.get();
			// An unsupported root projection, or temporal elements on a non-insert, leaves the
			// statement untouched.
			if (!isSupportedProjection(projection) || hasContextVariable(root, statement)) {
				return statement;
			}
			// The root segment is renamed to the projection's source. Filters and later segments
			// keep their form.
			String projectionTarget = projection.ref().firstSegment();
			// replace the target with the projection target
			resolved = changeTarget(statement, projectionTarget);
		}

		CdsEntity previous = root;
		while (segmentIterator.hasNext()) {
			CdsEntity entity = segmentIterator.next().entity();
			query = entity.query();
			if (query.isPresent()) {
				CqnSelect projection = query.get();
				// Any later unsupported projection discards the already retargeted root and
				// returns the original statement.
				if (!isSupportedProjection(projection)) {
					// abort as soon as an unsupported projection is used in a subsequent segment
					return statement;
				}
			} else if (previous.query().isPresent()) {
				// abort as soon as an entity (target of a segment) follows a
				// projection segment
				return statement;
			}
			if(!segmentIterator.hasNext()) {
				// here we have access to the resolved target entity
			}
			previous = entity;
		}

		// return resolved or original statement
		return resolved;
	}

	private static <T> boolean hasContextVariable(CdsEntity entity, T statement) {
		// Inserts never count. Otherwise any element annotated cds.valid.from or cds.valid.to
		// blocks resolution.
		return !((CqnStatement) statement).isInsert() && entity.elements()
			.anyMatch(e -> 	e.findAnnotation("cds.valid.from").isPresent() || e.findAnnotation("cds.valid.to").isPresent());
	}

	/**
	 * Replaces the target of a statement with the given target and returns a copy
	 * of the statement.
	 */
	public static <T extends CqnStatement> T changeTarget(T s, String newTarget) {
		return CQL.copy(s, new CqnModifier() {
			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				// Only the root segment id is replaced. Filters and further segments of the
				// reference stay as they are.
				ref.rootSegment().id(newTarget);
				return ref;
			}
		});
	}

}
