package com.sap.cds.services.impl.draft;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.impl.utils.CdsModelUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites element references inside filters for draft handling. On an active entity,
 * IsActiveEntity becomes literal true, and InProcessByUser becomes a lock-timeout expression.
 */
public class DraftModifier implements CqnModifier {
	private boolean activeEntityOnly;
	/** indicates whether the entity is a normal entity or a draft entity */
	private boolean forDraftEntity;
	private CdsEntity entity;
	private final boolean adaptIsActiveEntity;

	public DraftModifier(CdsEntity entity, boolean adaptIsActiveEntity) {
		this(entity, false, adaptIsActiveEntity);
	}

	public DraftModifier(CdsEntity entity, boolean activeEntityOnly, boolean adaptIsActiveEntity) {
		this.entity = entity;
		// Draft state is derived only from the "_drafts" name suffix.
		this.forDraftEntity = entity.getQualifiedName().endsWith("_drafts");
		this.activeEntityOnly = activeEntityOnly;
		this.adaptIsActiveEntity = adaptIsActiveEntity;
	}

	@Override
	public Value<?> ref(ElementRef<?> ref) {
		return adaptElement(ref, entity, forDraftEntity, activeEntityOnly, adaptIsActiveEntity);
	}

	public static Value<?> adaptElement(CqnElementRef ref, CdsEntity entity, boolean forDraftEntity,
			boolean activeEntityOnly, boolean adaptIsActiveEntity) {
		List<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
		// IsActiveEntity is replaced only if the path ends on an active entity and
		// adaptIsActiveEntity is set.
		if (referencesDraftField("IsActiveEntity", segments, entity, forDraftEntity) && adaptIsActiveEntity) {
			// IsActiveEntity of an active entity is always true
			return CQL.literal(true);
		}
		// Only the last segment is checked, and the match is case-sensitive, unlike
		// referencesDraftField.
		if (!activeEntityOnly && "InProcessByUser".equals(ref.targetSegment().id())) {
			return createTimeoutExpression(ref);
		}
		return CQL.get(segments);
	}

	/**
	 * Inserts the given segment immediately before the first segment with the
	 * passed id
	 * 
	 * @param id
	 *            Id of the segment before which the given segment needs to be
	 *            inserted
	 * @param segments
	 *            List of {@link CqnReference.Segment}s that is modified
	 * @param toInsert
	 *            Segment that needs to be inserted
	 */
	public static void insertFieldBefore(String id, List<CqnReference.Segment> segments, CqnReference.Segment toInsert) {
		// Only the first match gets the insert. If no segment has the id, the list stays
		// unchanged.
		for (int i = 0; i < segments.size(); ++i) {
			if (segments.get(i).id().equals(id)) {
				segments.add(i, toInsert);
				break;
			}
		}
	}

	public static Instant getTimeoutThreshold() {
		// Truncated to milliseconds. Example: a timeout of 15 minutes at 10:20:00.123456 gives
		// 10:05:00.123.
		return Instant.now().minus(Properties.getCds().getDrafts().getCancellationTimeout()).truncatedTo(ChronoUnit.MILLIS);
	}

	/**
	 * Creates a new {@link ElementRef} with the same {@link CqnReference.Segment}s,
	 * except that the last {@link CqnReference.Segment} is replaced by one with the
	 * given id.
	 * 
	 * @param ref
	 *            Element reference to copy
	 * @param id
	 *            Id of replacing segment
	 * @return new {@link ElementRef} with altered segment
	 */
	public static ElementRef<?> changeLastSegment(CqnElementRef ref, String id) {
		List<CqnReference.Segment> result = new ArrayList<>(ref.segments());
		// Example: [a, b, InProcessByUser] with "DraftUUID" gives [a, b, DraftUUID], and the new
		// last segment has no filter. An empty reference throws IndexOutOfBoundsException.
		result.set(result.size() - 1, CQL.refSegment(id));
		return CQL.get(result);
	}

	/**
	 * Checks whether the given path references the given draft column of an
	 * active entity. Along the path, associations to parent or child, sibling
	 * navigations and other associations are followed to determine whether the
	 * entity at the referenced column is a draft entity.
	 * 
	 * @param draftColumn
	 *            Searched field name
	 * @param segments
	 *            path of the search
	 * @param entity
	 *            {@link CdsEntity} of the rootSegment
	 * @param forDraftEntity
	 *            true indicates that the rootEntity is a draft one
	 * @return true if the path references the column and the entity at that
	 *         point is not a draft entity
	 */
	public static boolean referencesDraftField(String draftColumn, List<? extends CqnReference.Segment> segments, CdsEntity entity, boolean forDraftEntity) {
		// Cheap pre-check, so paths without the column are not walked. Both checks ignore case.
		if (segments.stream().anyMatch(s -> s.id().equalsIgnoreCase(draftColumn))) {
			// draftColumn is referenced by this path
			for (CqnReference.Segment segment : segments) {
				String id = segment.id();
				if (draftColumn.equalsIgnoreCase(id)) {
					// Only the draft state at the first matching segment counts. Later segments
					// are ignored.
					return !forDraftEntity;
				} else if (CdsModelUtils.isAssociationToParentOrChild(id, entity)) {
					entity = entity.getTargetOf(id);
				} else if ("SiblingEntity".equals(id) || "SiblingEntity_unsecured".equals(id)) {
					// A sibling navigation flips between active and draft without changing the
					// tracked entity.
					forDraftEntity = !forDraftEntity;
				} else {
					// follow the association; a target ending in _drafts is a draft entity
					if (entity.findAssociation(id).isPresent()) {
						entity = entity.getTargetOf(id);
						// Ids that are not associations leave entity and draft state unchanged.
						forDraftEntity = id.endsWith("_drafts");
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates a case expression as element ref. In that expression it is determined
	 * whether a timeout for the given entity expired.
	 * 
	 * @param ref
	 *            Reference to InProcessByUser
	 * @return the case expression
	 */
	public static Value<?> createTimeoutExpression(CqnElementRef ref) {
		ElementRef<?> refLastChangeDateTime = changeLastSegment(ref, "LastChangeDateTime");
		ElementRef<?> refDraftUuid = changeLastSegment(ref, "DraftUUID");
		// No DraftUUID gives null. A change newer than the threshold keeps InProcessByUser.
		// Otherwise '' is returned, meaning the lock has expired.
		return (Value<?>) ExpressionBuilder.xpr().plain("CASE")
				.plain("WHEN").ref(refDraftUuid).plain("IS NULL").plain("THEN").plain("null")
				.plain("WHEN").ref(refLastChangeDateTime).plain(">").token(CQL.literal(getTimeoutThreshold())).plain("THEN").ref(ref).plain("ELSE").plain("''").plain("END").build();
	}
}
