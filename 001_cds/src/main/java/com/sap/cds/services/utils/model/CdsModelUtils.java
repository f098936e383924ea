/*
 * Helpers over the CDS model: building an authorization Restriction from the @restrict and
 * @requires annotations, deciding from it whether an element is public and which events are
 * public, and resolving CQN references to entities. Analyzer lookup failures are turned into
 * ErrorStatusException with CDS error statuses. isChildEntity checks whether a reference path
 * follows compositions only, and getRefTarget walks a path from a given entity.
 */
package com.sap.cds.services.utils.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CdsModelUtils {

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

	private CdsModelUtils() {
	}

	@SuppressWarnings("unchecked")
	public static Restriction getRestrictionOrNull(CdsAnnotatable cdsModelElement) {

		Restriction result = null;

		List<Object> privs = CdsAnnotations.RESTRICT.getOrDefault(cdsModelElement);
		if (privs != null) {
			result = new Restriction();
			// Each @restrict entry becomes one Privilege.
			Privilege[] privileges = mapper.convertValue(privs, Privilege[].class);
			result.addPrivileges(privileges);
		}

		// @requires: [authenticated-user]
		// @requires: [to, from]
		Object annotationRoles = CdsAnnotations.REQUIRES.getOrDefault(cdsModelElement);
		// @requires alone, without @restrict, still creates a Restriction; with both, its
		// privileges are added to the @restrict ones.
		if (annotationRoles != null) {
			if (result == null)
				result = new Restriction();
			String[] roles = mapper.convertValue(annotationRoles, String[].class);
			for (String role : roles) {
				// Each required role becomes its own privilege granting ALL to that role.
				result.addPrivilege(new Privilege().addGrant(Privilege.PredefinedGrant.ALL).addRole(role));
			}
		}

		return result;
	}

	/**
	 * Public means no restriction at all, or at least one privilege granting ALL to the ANY_USER
	 * role whose where condition is empty or never refers to $user.
	 */
	public static boolean isPublic(CdsAnnotatable cdsModelElement) {
		Restriction restriction = CdsModelUtils.getRestrictionOrNull(cdsModelElement);
		if (restriction != null) {
			return restriction.privileges()
					// role any:user and no condition that contains user
					.filter(priv -> priv.getGrants().contains(Privilege.PredefinedGrant.ALL.toString())
							&& priv.getRoles().contains(Privilege.PredefinedRole.ANY_USER.toString())
							&& (StringUtils.isEmpty(priv.getWhereCondition())
									|| !priv.getWhereCondition().contains("$user")))
					.findAny().isPresent();
		} else {
			return true;
		}
	}

	public static List<String> getPublicEvents(CdsAnnotatable cdsModelElement) {

		// Collects the grants of privileges given to ANY_USER with a user-independent condition;
		// the set removes duplicate event names.
		Set<String> publicEvents = new HashSet<>();
		Restriction restriction = CdsModelUtils.getRestrictionOrNull(cdsModelElement);
		if (restriction != null) {
			publicEvents = restriction.privileges() //
					.filter(priv -> priv.getRoles().contains(Privilege.PredefinedRole.ANY_USER.toString())
							&& (StringUtils.isEmpty(priv.getWhereCondition())
									|| !priv.getWhereCondition().contains("$user"))) //
					.flatMap(priv -> priv.getGrants().stream()).collect(Collectors.toSet());
		}

		// ALL covers every other event, so grants such as {READ, ALL} collapse to just [ALL].
		if (publicEvents.contains(Privilege.PredefinedGrant.ALL.toString())) {
			publicEvents = Collections.singleton(Privilege.PredefinedGrant.ALL.toString());
		}

		// The order of the returned events is not defined, as they come from a set.
		return publicEvents.stream().collect(Collectors.toList());
	}

	

	public static AnalysisResult getEntityPath(final CqnStructuredTypeRef ref, final CdsModel model) {
		try {
			// A new analyzer is created for each call.
			return CqnAnalyzer.create(model).analyze(ref);
		} catch (CdsDefinitionNotFoundException e) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, e.getMessage(), e);
		} catch (CdsElementNotFoundException e) {
			throw new ErrorStatusException(CdsErrorStatuses.ELEMENT_NOT_FOUND, e.getMessage(), e);
		}
	}

	/**
	 * The first segment names the root entity; each later segment must be an association of the
	 * current entity and must be a composition. A single-segment reference counts as a child
	 * entity. An unknown association name throws ASSOCIATION_NOT_FOUND with the segment id and the
	 * entity name.
	 */
	public static boolean isChildEntity(CqnStructuredTypeRef ref, CdsModel model) {

		CdsEntity entity = null;
		for (CqnReference.Segment s : ref.segments()) {
			if (entity == null) {
				entity = model.getEntity(s.id());
			} else {
				String name = entity.getQualifiedName();
				CdsElement association = entity.findAssociation(s.id())
						.orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.ASSOCIATION_NOT_FOUND, s.id(), name));
				// The first non-composition step ends the walk with false.
				if (!association.getType().as(CdsAssociationType.class).isComposition()) {
					return false;
				}
				// Moves on to the composition target, against which the next segment is resolved.
				entity = association.getType().as(CdsAssociationType.class).getTarget();
			}
		}
		return true;
	}

	/**
	 * Returns the target entity of a CqnSelect.
	 * 
	 * @param select
	 * @param model
	 * @return the target entity
	 */
	public static CdsEntity getTargetEntity(CqnSelect select, CdsModel model) {
		return getEntityPath(select, model).targetEntity();
	}

	public static AnalysisResult getEntityPath(final CqnSelect select, final CdsModel model) {
		return getEntityPath(select.ref(), model);
	}

	/**
	 * Follow the ref path and return the resulting target entity
	 * @param ref
	 * @param target
	 * @return the resulting target entity, or null if the path contains "*"
	 */
	public static CdsEntity getRefTarget(StructuredTypeRef ref, CdsEntity target) {
		// Each segment is resolved with getTargetOf on the current entity; a "*" segment returns
		// null before any further lookup, and an empty path returns the given target unchanged.
		CdsEntity refTarget = target;
		for (CqnReference.Segment s : ref.segments()) {
			if (s.id().equals("*"))
				return null;
			refTarget = refTarget.getTargetOf(s.id());
		}
		return refTarget;
	}

}
