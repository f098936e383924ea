package com.sap.cds.services.impl.draft;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.impl.builder.model.PlainPredicate;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.DraftUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Rewrites statements on draft-enabled entities into one statement per combination of active and
 * draft association directions.
 */
public class CqnAdapter {

	/**
	 * Modifier with no overrides, used to copy a reference before it is changed in place.
	 */
	private static final CqnModifier COPY = new CqnModifier() {
	};
	public static final String DRAFT_SUFFIX = "_drafts";

	/**
	 * Returns the given entity name with _drafts suffix
	 *
	 * @param entity the entity name
	 * @return the entity name ending with the _drafts suffix
	 */
	public static String getDraftsEntity(String entity) {
		// A name that already ends in _drafts is returned unchanged.
		if (entity.endsWith(DRAFT_SUFFIX)) {
			return entity;
		}
		return entity + DRAFT_SUFFIX;
	}

	public static List<CqnDelete> adaptActiveEntity(CqnDelete delete, EventContext context) {
		return adapt(delete, context, true);
	}

	public static <T extends CqnStatement> List<T> adapt(T stmt, EventContext context) {
		return adapt(stmt, context, false);
	}

	private static <T extends CqnStatement> List<T> adapt(T stmt, EventContext context, boolean modifyIsActiveOnly) {
		AnalysisResult entityPath = CdsModelUtils.getEntityPath(stmt, context.getModel());
		if (stmt.isSelect()) {
			// This changes the given select in place, before the copies are made, so every copy
			// carries the _drafts alternatives.
			addDraftAssociations(stmt.asSelect().where(), entityPath.targetEntity())
					.ifPresent(e -> ((Select<?>) stmt).where(e));
		}
		// Each entry says, for each association on the path, whether to follow the active side;
		// one statement is produced per entry.
		List<List<Boolean>> followActiveAssociations = ReferenceModifier.getAssociationDirections(stmt, context);
		List<T> result = new ArrayList<>(followActiveAssociations.size());

		for (List<Boolean> followActive : followActiveAssociations) {
			ReferenceModifier modifier = new ReferenceModifier(entityPath.rootEntity(), modifyIsActiveOnly,
					followActive, securityConstraintsRequired(context, stmt), context, !stmt.isSelect());
			T toAdd = CQL.copy(stmt, modifier);

			// The entity path is read again from the copy, because the reference modifier may have
			// changed it.
			AnalysisResult adaptedEntityPath = CdsModelUtils.getEntityPath(toAdd, context.getModel());
			if (stmt.isSelect()) {
				// Columns are adapted only for selects; the draft modifier runs last on every
				// copy.
				toAdd = CQL.copy(toAdd, new ColumnsModifier(adaptedEntityPath.targetEntity(), context));
			}
			toAdd = CQL.copy(toAdd, new DraftModifier(adaptedEntityPath.targetEntity(), !stmt.isSelect()));
			result.add(toAdd);
		}
		return result;
	}

	/**
	 * Determines whether security constraints are required for the statement: never for delete and update,
	 * otherwise unless they are disabled in the context.
	 * 
	 * @param <T> the statement type
	 * @param context the event context
	 * @param stmt the statement
	 * @return true if security constraints are required
	 */
	private static <T extends CqnStatement> boolean securityConstraintsRequired(EventContext context, T stmt) {
		// no security constraints for delete and update
		if (stmt.isDelete() || stmt.isUpdate()) {
			return false;
		}
		// other statements can disable them through the context
		return !Boolean.TRUE.equals(context.get("com.sap.cds.draft.no-security-constraints"));
	}

	/**
	 * Converts a select to a delete so that its {@link CqnDelete#ref()} has the same lead data
	 * as the select (active or draft).
	 *
	 * @param s select returned by {@link #adapt(CqnStatement, EventContext)}
	 * @return a delete for the lead data of the select
	 */
	public static Delete<?> toDelete(CqnSelect s) {
		// Only the reference and the where clause carry over; columns and ordering are dropped.
		Delete<StructuredType<?>> delete = Delete.from(s.ref());
		s.where().ifPresent(delete::where);
		return delete;
	}

	/**
	 * Change the final association of the {@link CqnStructuredTypeRef} of an insert to the corresponding draft
	 * association
	 * to allow inserts on a contained entity.
	 *
	 * @param insert the insert statement
	 * @param analysisResult the entity path of the insert
	 * @return the adapted insert, or the given insert if no draft association exists
	 */
	public static CqnInsert changeFinalAssociation(CqnInsert insert, AnalysisResult analysisResult) {
		// The reference is copied first because its target segment is renamed in place.
		StructuredTypeRef copy = ExpressionVisitor.copy(insert.ref(), COPY);
		Optional<CqnStructuredTypeRef> ref = changeFinalAssociation(copy, analysisResult);
		if (ref.isPresent()) {
			return Insert.into(ref.get()).entries(insert.entries());
		}
		return insert;
	}

	private static Optional<CqnStructuredTypeRef> changeFinalAssociation(StructuredTypeRef ref,
			AnalysisResult entityPath) {
		String id = ref.targetSegment().id();
		// Walks from the target back towards the root.
		Iterator<ResolvedSegment> iter = entityPath.reverse();
		if (iter.hasNext()) {
			// skip the target entity
			iter.next();
			if (iter.hasNext()) {
				// the parent of the target entity needs the association with _drafts suffix
				CdsEntity parent = iter.next().entity();
				Optional<CdsElement> association = parent.findAssociation(id + DRAFT_SUFFIX);
				if (association.isPresent()) {
					ref.targetSegment().id(association.get().getName());
					return Optional.of(ref);
				}
			}
		}
		// Empty for a single-segment path, or when the parent has no matching _drafts association.
		return Optional.empty();
	}

	private static Optional<CqnPredicate> addDraftAssociations(Optional<CqnPredicate> where, CdsEntity entity) {
		if (where.isPresent()
				&& Properties.getCds().getDrafts().getAssociationsToInactiveEntities().isEnabled()) {
			return Optional.of(addDraftAssociations(where.get(), entity));
		}
		return where;
	}

	private static CqnPredicate addDraftAssociations(CqnPredicate predicate, CdsEntity entity) {
		CqnPredicate result = predicate;
		if (predicate instanceof CqnConnectivePredicate) {
			CqnConnectivePredicate connective = (CqnConnectivePredicate) predicate;
			List<CqnPredicate> predicates = new ArrayList<>(connective.predicates());
			// Each child is replaced at its own position, recursing into nested connectives.
			for (int i = 0; i < predicates.size(); i++) {
				CqnPredicate replacement = addDraftAssociations(predicates.get(i), entity);
				predicates.remove(i);
				predicates.add(i, replacement);
			}
			result = CQL.connect(connective.operator(), predicates);
		} else if (predicate instanceof CqnComparisonPredicate) {
			CqnComparisonPredicate compPred = (CqnComparisonPredicate) predicate;
			List<CqnValue> leftValues, rightValues;
			if (compPred.left() instanceof ElementRef) {
				leftValues = resolveDraftAssociations((ElementRef<?>) compPred.left(), entity);
			} else {
				leftValues = Collections.singletonList(compPred.left());
			}
			if (compPred.right() instanceof ElementRef) {
				rightValues = resolveDraftAssociations((ElementRef<?>) compPred.right(), entity);
			} else {
				rightValues = Collections.singletonList(compPred.right());
			}
			// Every left alternative is compared with every right one and the results are ORed; 2
			// left and 3 right values give 6 comparisons.
			List<CqnPredicate> newPredicates = new ArrayList<>(leftValues.size() * rightValues.size());
			CqnComparisonPredicate.Operator operator = compPred.operator();
			for (CqnValue leftValue : leftValues) {
				for (CqnValue rightValue : rightValues) {
					newPredicates.add(CQL.comparison(leftValue, operator, rightValue));
				}
			}
			result = CQL.or(newPredicates);
		} else if (predicate instanceof CqnNegation) {
			CqnNegation negation = (CqnNegation) predicate;
			result = CQL.not(addDraftAssociations(negation.predicate(), entity));
		} else if (predicate instanceof PlainPredicate) {
			PlainPredicate plainPredicate = (PlainPredicate) predicate;
			List<CqnToken> tokens = plainPredicate.tokens().collect(Collectors.toList());
			// The first token is the value to expand; the remaining tokens follow each alternative
			// unchanged.
			CqnValue exp = (CqnValue) tokens.remove(0);
			List<CqnValue> newValues;
			if (exp instanceof ElementRef) {
				newValues = resolveDraftAssociations((ElementRef<?>) exp, entity);
			} else {
				newValues = Collections.singletonList(exp);
			}
			List<CqnPredicate> newPredicates = new ArrayList<>(newValues.size());
			for (CqnValue value : newValues) {
				List<CqnToken> p = new ArrayList<>(tokens);
				p.add(0, value);
				newPredicates.add(PlainPredicate.plain(p));
			}
			result = CQL.or(newPredicates);
		}
		return result;
	}

	private static List<CqnValue> resolveDraftAssociations(ElementRef<?> ref, CdsEntity entity) {
		List<RefSegment> segments = new ArrayList<>(ref.segments());
		List<List<RefSegment>> allPaths = new ArrayList<>();
		// The unchanged path is always the first alternative.
		allPaths.add(segments);
		resolveDraftAssociations(segments, allPaths, 0, entity);

		List<CqnValue> result = new ArrayList<>();
		for (List<RefSegment> path : allPaths) {
			result.add(CQL.get(path));
		}
		return result;
	}

	private static void resolveDraftAssociations(List<RefSegment> segments, List<List<RefSegment>> allPaths, int j,
			CdsEntity entity) {
		CdsEntity targetEntity = entity;
		// An association segment with a draft-enabled target and a matching _drafts association
		// yields an extra path with that segment renamed. Recursion restarts at the renamed
		// segment, so later segments are expanded for that path too.
		for (int i = j; i < segments.size(); i++) {
			String id = segments.get(i).id();
			if (targetEntity.findAssociation(id).isPresent()) {
				String draftAssociation = id + DRAFT_SUFFIX;
				boolean draftAssociationFound = targetEntity.findAssociation(draftAssociation).isPresent();
				targetEntity = targetEntity.getTargetOf(id);
				if (DraftUtils.isDraftEnabled(targetEntity) && draftAssociationFound) {
					// contains a draft enabled association
					List<RefSegment> newSegments = new ArrayList<>(segments);
					RefSegment segment = newSegments.remove(i);
					// The segment is copied so renaming it does not change paths that share it.
					segment = RefSegmentImpl.copy(segment);
					segment.id(draftAssociation);
					newSegments.add(i, segment);
					allPaths.add(newSegments);
					resolveDraftAssociations(newSegments, allPaths, i, targetEntity);
				}
			}
		}
	}

	/**
	 * Returns security constraints for the given user, if draft protection is enabled.
	 *
	 * @param context the execution context
	 * @return the security constraints
	 */
	public static CqnPredicate getSecurityConstraints(EventContext context) {
		// Null means no constraint: either the context disables it or draft protection is off.
		if (Boolean.TRUE.equals(context.get("com.sap.cds.draft.no-security-constraints"))) {
			return null;
		}
		if (!Properties.getCds().getSecurity().getDraftProtection().isEnabled()) {
			return null;
		}
		// The outer select only carries the where clause: a draft passes if its administrative
		// data has no creator, or the creator equals the user's id or name.
		return Select
				.from("")
				.where(c -> c.exists(
						outer -> Select
								.from("DRAFT.DraftAdministrativeData")
								.where(e -> e.get("DraftUUID")
										.eq(outer.get("DraftAdministrativeData_DraftUUID")).and(CQL.or(
												e.get("CreatedByUser").isNull(), CQL.or(
														e.get("CreatedByUser").eq(context.getUserInfo().getId()),
														e.get("CreatedByUser")
																.eq(context.getUserInfo().getName())))))))
				.where().get();
	}

	/**
	 * Replaces all references to the <code>IsActiveEntity</code> field, also in the filters of the delete's
	 * reference, with the given literal value.
	 * 
	 * @param delete the delete statement
	 * @param value the value replacing the <code>IsActiveEntity</code> references
	 * @return the adapted delete
	 */
	public static CqnDelete replaceIsActiveEntity(CqnDelete delete, boolean value) {
		return CQL.copy(delete, new CqnModifier() {
			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				// This same modifier is applied to segment filters, so IsActiveEntity inside them
				// is replaced too.
				ref.segments().forEach(s -> s.filter().ifPresent(f -> s.filter(CQL.copy(f, this))));
				return ref;
			}

			@Override
			public Value<?> ref(ElementRef<?> ref) {
				// Matched by last segment, so any path ending in IsActiveEntity is replaced.
				if ("IsActiveEntity".equals(ref.lastSegment())) {
					return CQL.literal(value);
				}
				return CqnModifier.super.ref(ref);
			}
		});
	}

	/**
	 * Returns the threshold for draft retention.
	 *
	 * @return threshold
	 */
	public static Instant getTimeoutThreshold() {
		// Now minus the configured cancellation timeout, truncated to milliseconds;
		// 12:00:00.123456 with a 15-minute timeout gives 11:45:00.123.
		return Instant
				.now()
				.minus(Properties.getCds().getDrafts().getCancellationTimeout())
				.truncatedTo(ChronoUnit.MILLIS);
	}
}
