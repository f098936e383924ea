/*
 * Decides whether a user may perform an event under a restriction's privileges. passesRestriction
 * asks passingPrivilegesOfRestriction for any match, and that method filters the restriction's
 * privileges through hasPrivilege. hasPrivilege first lets privileged users through. Otherwise it
 * requires some grant to cover the event and, when roles are declared, some role to fit the user.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.utils.model.Privilege;
import com.sap.cds.services.utils.model.Restriction;

import java.util.Objects;
import java.util.stream.Stream;

public class RestrictionUtils {

	/**
	 * Holds static helpers only, so instances are never created.
	 */
	private RestrictionUtils() {
	}

	public static boolean passesRestriction(Restriction restriction, UserInfo user, String event) {
		// findAny on the filtered stream stops at the first passing privilege, so later privileges
		// are not evaluated.
		return passingPrivilegesOfRestriction(restriction, user, event).findAny().isPresent();
	}

	public static Stream<Privilege> passingPrivilegesOfRestriction(Restriction restriction, UserInfo user,
			String event) {
		// Null arguments fail here with NullPointerException, whereas hasPrivilege answers false
		// for the same nulls.
		Objects.requireNonNull(restriction, "Restriction required");
		Objects.requireNonNull(user, "UserInfo required");
		Objects.requireNonNull(event, "event required");
		return restriction.privileges().filter(pr -> hasPrivilege(pr, user, event));
	}

	public static boolean hasPrivilege(Privilege privilege, UserInfo user, String event) {
		if (privilege == null || user == null || event == null) {
			return false;
		}
		// first check if privileged user
		if (user.isPrivileged()) {
			return true;
		}

		// user is not privileged; so first check if grant matches
		boolean matchesGrant = false;
		// A grant covers the event if it is ALL, names the event itself, is WRITE while the event
		// is a write event, or is accepted by CdsModelUtils.eventIsGranted; the first covering
		// grant ends the loop.
		for (String grant : privilege.getGrants()) {
			if (Privilege.PredefinedGrant.ALL.is(grant) || Privilege.is(event, grant)
					|| (Privilege.PredefinedGrant.WRITE.is(grant) && CdsModelUtils.isWriteEvent(event))
					|| CdsModelUtils.eventIsGranted(event, grant)) {
				matchesGrant = true;
				break;
			}
		}

		if (!matchesGrant) {
			return false;
		}

		assert matchesGrant;
		// check if any role is declared
		if (privilege.getRoles().isEmpty()) {
			return true;
		}

		// now check if any role matches
		boolean matchesRole = false;
		for (String role : privilege.getRoles()) {
			// ROLE: any
			if (Privilege.PredefinedRole.ANY_USER.is(role)) {
				matchesRole = true;
				break;
			}

			// ROLE: authenticated-user
			if (user.isAuthenticated() && Privilege.PredefinedRole.AUTHENTICATED_USER.is(role)) {
				matchesRole = true;
				break;
			}

			// ROLE: system-user
			if (user.isSystemUser() && Privilege.PredefinedRole.SYSTEM_USER.is(role)) {
				matchesRole = true;
				break;
			}

			// normal role check
			if ((user.isAuthenticated() || user.isSystemUser()) && user.hasRole(role)) {
				matchesRole = true;
				break;
			}
		}

		return matchesRole;
	}

}
