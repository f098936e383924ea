package com.sap.cds.services.impl.draft;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.DraftUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * For a given CdsEntity a new list of segments is built. Thereby all segments
 * of the passed {@link StructuredTypeRef} are checked. Starting from the root
 * entity, segments of draft enabled entities are redirected to either the
 * active or the draft entity. Associations to drafts are considered. Also
 * Segments with the name SiblingEntity_unsecured are replaced by SiblingEntity
 * and change forDraft.
 */
public class ReferenceModifier implements CqnModifier {
	public static final String SIBLING = "SiblingEntity";
	public static final String SIBLING_UNSECURED = "SiblingEntity_unsecured";
	private final boolean addSecurityConstraints;
	/**
	 * Not reset by ref(), so the state carries over between calls. getForDraft reports the state
	 * after the last processed segment.
	 */
	private boolean forDraft;
	private final boolean modifyIsActiveOnly;
	private final CdsEntity entity;
	private final List<Boolean> followActiveAssociation;
	private final EventContext context;
	private final boolean modifyIsActiveEntity;

	public ReferenceModifier(CdsEntity entity, List<Boolean> followActiveAssociation, boolean addSecurityConstraints,
			EventContext context) {
		this(entity, false, followActiveAssociation, addSecurityConstraints, context, false);
	}

	/**
	 * @param entity
	 *            rootEntity of the structured reference
	 * @param modifyIsActiveOnly
	 *            indicates whether only isActiveEntity field shall be adapted or
	 *            also the InProcessByUser field
	 * @param followActiveAssociation
	 *            list of indicators for each draft enabled segment. The true
	 *            value indicates that the active entity is used, false that the
	 *            assoc. to drafts is used.
	 * @param addSecurityConstraints
	 *            whether security constraints should be added
	 * @param context
	 *            Current context
	 * @param modifyIsActiveEntity
	 *            indicates whether isActiveEntity needs to be removed and replaced
	 *            with true
	 */
	public ReferenceModifier(CdsEntity entity, boolean modifyIsActiveOnly, List<Boolean> followActiveAssociation,
			boolean addSecurityConstraints, EventContext context, boolean modifyIsActiveEntity) {
		this.forDraft = entity.getQualifiedName().endsWith("_drafts");
		this.entity = entity;
		this.followActiveAssociation = followActiveAssociation;
		this.modifyIsActiveOnly = modifyIsActiveOnly;
		this.addSecurityConstraints = addSecurityConstraints;
		this.context = context;
		this.modifyIsActiveEntity = modifyIsActiveEntity;
	}

	@Override
	public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
		CdsEntity entity = this.entity;
		List<CqnReference.Segment> newSegments = new ArrayList<>();
		// One value is consumed per draft-enabled segment, in path order. Once the list is
		// exhausted, such segments fall back to active (forDraft = false).
		Iterator<Boolean> iterActiveAssoc = followActiveAssociation.iterator();
		boolean isRootEntity = true;
		for (RefSegment segment : ref.segments()) {
			String id = segment.id();
			// Stays true only while the first segment names the root entity. Once false, it stays
			// false.
			isRootEntity = isRootEntity && entity.getQualifiedName().equals(id);
			if (SIBLING.equals(id)) {
				forDraft = !forDraft;
			} else if (SIBLING_UNSECURED.equals(id)) {
				// The segment is renamed in place, so the caller's reference changes too.
				segment.id(SIBLING);
				forDraft = !forDraft;
			} else if ("DraftAdministrativeData".equals(id) && !forDraft) {
				forDraft = !forDraft;
				newSegments.add(CQL.refSegment(SIBLING_UNSECURED));
			} else if ((!CdsModelUtils.isAssociationToParentOrChild(id, entity) && entity.findAssociation(id).isPresent())
					|| (isRootEntity && DraftUtils.isDraftEnabled(entity))) {
				if ((entity.findAssociation(id + "_drafts").isPresent() || isRootEntity) && iterActiveAssoc.hasNext()) {
					// true means active, so forDraft is the negation.
					forDraft = !iterActiveAssoc.next().booleanValue();
					if (forDraft && !id.endsWith("_drafts")) {
						// Path using an entity with draft
						// Assoc to drafts is used
						id += "_drafts";
						segment.id(id);
						if (addSecurityConstraints) {
							// Security constraints are ANDed with any existing filter, and only on
							// segments redirected to drafts.
							CqnPredicate securityConstraints = CqnAdapter.getSecurityConstraints(context);
							if (securityConstraints != null) {
								if (segment.filter().isPresent()) {
									segment.filter().map(f -> CQL.and(f, securityConstraints)).ifPresent(segment::filter);
								} else {
									segment.filter(securityConstraints);
								}
							}
						}
						if (isRootEntity) {
							// For the root continue with the sibling entity
							entity = entity.getTargetOf(SIBLING);
						}
					} else if (id.endsWith("_drafts")) {
						// Entity path refers to draft
						// Using active instead
						id = id.substring(0, id.indexOf("_drafts"));
						segment.id(id);
						forDraft = false;
						if (isRootEntity) {
							// For the root continue with the sibling entity
							entity = entity.getTargetOf(SIBLING);
						}
					}
				} else {
					// Without a direction or a "_drafts" association, the segment is treated as
					// active.
					forDraft = false;
				}
			}
			// The root does not move the tracked entity. A non-association ends the walk, which
			// drops this segment and all later ones from the result.
			if (!isRootEntity) {
				if (entity.findAssociation(id).isPresent()) {
					entity = entity.getTargetOf(id);
				} else {
					break;
				}
			}
			CdsEntity finalEntity = entity;
			// The filter is rewritten against the entity reached at this segment.
			segment.filter().map(f -> CQL.copy(f, new DraftModifier(finalEntity, modifyIsActiveOnly, modifyIsActiveEntity)))
					.ifPresent(segment::filter);
			newSegments.add(segment);
		}

		return CQL.to(newSegments).asRef();
	}

	public boolean getForDraft() {
		return forDraft;
	}

	/**
	 * Returns a list of all possible lists of association directions (true =
	 * active, false = draft) along the path of the statement's reference. A
	 * list containing only an empty list is returned when no direction applies
	 * or when a segment other than the root addresses an inactive entity while
	 * associations to inactive entities are disabled.
	 * 
	 * @param statement
	 *            Statement to be executed
	 * @param context
	 *            current context
	 * @return the list of all possible lists of association directions (true =
	 *         active, false = draft) or a list with an empty list as described
	 *         above
	 */
	public static List<List<Boolean>> getAssociationDirections(CqnStatement statement, EventContext context) {
		CqnAnalyzer analyzer = CqnAnalyzer.create(context.getModel());
		AnalysisResult analysisResult;
		// Any statement that is neither select nor update is analyzed as a delete.
		if (statement.isSelect()) {
			analysisResult = analyzer.analyze(statement.asSelect());
		} else if (statement.isUpdate()) {
			analysisResult = analyzer.analyze(statement.asUpdate());
		} else {
			analysisResult = analyzer.analyze(statement.asDelete());
		}
		return getAssociationDirections(analysisResult.rootEntity(), statement.ref(), context, analysisResult);
	}

	/**
	 * Returns a list of all possible lists of association directions (true =
	 * active, false = draft) along the path of the passed reference. A list
	 * containing only an empty list is returned when no direction applies or
	 * when a segment other than the root addresses an inactive entity while
	 * associations to inactive entities are disabled.
	 * 
	 * @param entity
	 *            Entity that the structured type is referencing
	 * @param ref
	 *            Structured type reference
	 * @param context
	 *            current context
	 * @param analysisResult
	 *            result of the {@link CqnAnalyzer}
	 * @return the list of all possible lists of association directions (true =
	 *         active, false = draft) or a list with an empty list as described
	 *         above
	 */
	public static List<List<Boolean>> getAssociationDirections(CdsEntity entity, CqnStructuredTypeRef ref, EventContext context,
			AnalysisResult analysisResult) {
		Iterator<ResolvedSegment> iterRes = null;
		if (analysisResult != null) {
			iterRes = analysisResult.iterator();
		}
		List<List<Boolean>> result = new ArrayList<>();
		boolean assocToDraft = Properties.getCds().getDrafts().getAssociationsToInactiveEntities().isEnabled();
		boolean isRootEntity = true;
		for (CqnReference.Segment segment : ref.segments()) {
			String id = segment.id();
			isRootEntity = isRootEntity && id.equals(entity.getQualifiedName());
			// Advances the resolved-segment iterator once per segment, so both sequences must stay
			// in step.
			Boolean isActiveEntity = determineIsActiveEntity(iterRes, analysisResult);
			// Without associations to inactive entities,
			// IsActiveEntity has to be true or null after the root
			if (!isRootEntity && !assocToDraft && isActiveEntity != null && !isActiveEntity.booleanValue()) {
				// return empty list
				result.clear();
				break;
			}

			if (entity.findAssociation(id + "_drafts").isPresent()
					|| (isRootEntity && DraftUtils.isDraftEnabled(entity))) {

				// The first draft-enabled segment seeds one or two single-element lists.
				if (result.isEmpty()) {
					if (isActiveEntity == null || isActiveEntity.booleanValue()) {
						// active is possible
						result.add(new ArrayList<>(Arrays.asList(true)));
					}
					// Draft is allowed after the root only when associations to inactive entities
					// are enabled.
					if ((assocToDraft || isRootEntity) && (isActiveEntity == null || !isActiveEntity.booleanValue())) {
						// draft is possible
						result.add(new ArrayList<>(Arrays.asList(false)));
					}
				} else {
					ListIterator<List<Boolean>> iterResult = result.listIterator();
					while (iterResult.hasNext()) {
						List<Boolean> tmpList = iterResult.next();
						// A known state is appended to every path. An unknown state doubles the
						// paths when drafts are allowed. Example: [[true],[false]] becomes
						// [[true,true],[true,false],[false,true],[false,false]]. ListIterator.add
						// inserts behind the cursor, so new lists are not visited again.
						if (isActiveEntity != null) {
							// add the isActiveEntity
							tmpList.add(isActiveEntity);
						} else {
							// Add a draft variant of each path
							if (assocToDraft) {
								List<Boolean> newList = new ArrayList<>(tmpList);
								newList.add(false);
								iterResult.add(newList);
							}
							tmpList.add(true);
						}
					}
				}
			}
			if (!isRootEntity) {
				if (entity.findAssociation(id).isPresent()) {
					entity = entity.getTargetOf(id);
				} else {
					break;
				}
			}
		}
		// The result is never empty. [[]] stands for "no direction".
		if (result.isEmpty()) {
			result.add(Collections.emptyList());
		}
		return result;
	}

	/**
	 * Determines if the object referred to by the given {@link AnalysisResult} and
	 * {@link Iterator} is an active or draft entity. In the last step the target
	 * keys are used if the segment has no IsActiveEntity key; a target key value
	 * that is not a Boolean is ignored.
	 * 
	 * @param iter
	 *            to resolved segments
	 * @param analysisResult
	 *            results of the query analysis
	 * @return true if accessed object is an active entity, false if it is a
	 *         draft, null if unknown
	 * 
	 */
	private static Boolean determineIsActiveEntity(Iterator<ResolvedSegment> iter, AnalysisResult analysisResult) {
		// A null iterator means no analysis result, so the state is unknown.
		if (iter != null) {
			Object result = iter.next().keys().get("IsActiveEntity");
			// In the last step the targetKeys may be read
			if (result == null && !iter.hasNext()) {
				Map<String, Object> targetKeys = analysisResult.targetKeys();
				if (targetKeys.get("IsActiveEntity") instanceof Boolean) {
					result = (Boolean) targetKeys.get("IsActiveEntity");
				}
			}
			return (Boolean) result;
		} else {
			return null;
		}
	}

}
