/*
 * Models one privilege entry read through Jackson, with grant entries from "grant", role names
 * from "to", and two condition strings from "where" and "_where". Grants and roles are appended
 * through fluent add methods that trim each value and are exposed as read-only views. The two
 * nested enums map predefined roles and grants to fixed strings and compare them through the
 * static null-tolerant is check.
 */
package com.sap.cds.services.utils.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sap.cds.services.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Privilege {

	@JsonProperty("grant")
	private List<String> grants = new ArrayList<>();

	@JsonProperty("to")
	private List<String> roles = new ArrayList<>();

	@JsonProperty("where")
	private String whereCondition;

	@JsonProperty("_where")
	private String cxnWhereCondition;

	public List<String> getGrants() {
		// The unmodifiable list is a view, so grants added later through addGrant also show up in
		// a list obtained earlier.
		return Collections.unmodifiableList(grants);
	}

	public Privilege addGrant(PredefinedGrant grant) {
		return addGrant(grant.toString());
	}

	public Privilege addGrant(String grant) {
		// A null result from StringUtils.notEmpty makes requireNonNull throw NullPointerException;
		// otherwise the trimmed value is stored, so " WRITE " is kept as "WRITE".
		Objects.requireNonNull(StringUtils.notEmpty(grant));
		grants.add(grant.trim());
		return this;
	}

	public List<String> getRoles() {
		return Collections.unmodifiableList(roles);
	}

	public Privilege addRole(PredefinedRole role) {
		return addRole(role.toString());
	}

	public Privilege addRole(String role) {
		Objects.requireNonNull(StringUtils.notEmpty(role));
		roles.add(role.trim());
		return this;
	}

	public String getWhereCondition() {
		return whereCondition;
	}

	public void setWhereCondition(String whereCondition) {
		this.whereCondition = whereCondition;
	}

	public String getCxnWhereCondition() {
		return cxnWhereCondition;
	}

	public void setCxnWhereCondition(String cxnWhereCondition) {
		this.cxnWhereCondition = cxnWhereCondition;
	}

	/**
	 * Both null counts as equal, while exactly one null counts as different: is(null, null) is
	 * true and is("any", null) is false.
	 */
	public static boolean is(String left, String right) {
		// abort early if possible, i.e. if references and/or values are equal
		return left == right || (left != null && right != null && left.equals(right));
	}

	public static enum PredefinedRole {
		/**
		 * toString returns the mapped string, so addRole(ANY_USER) stores "any" in the role list.
		 */
		ANY_USER("any"),
		AUTHENTICATED_USER("authenticated-user"),
		SYSTEM_USER("system-user");

		private final String role;

		private PredefinedRole(String role) {
			this.role = role;
		}

		public boolean is(String role) {
			return Privilege.is(this.role, role);
		}

		@Override
		public String toString() {
			return role;
		}
	}

	public static enum PredefinedGrant {
		/**
		 * addGrant(ALL) stores "*" through toString.
		 */
		ALL("*"),
		WRITE("WRITE");

		private final String grant;

		private PredefinedGrant(String grant) {
			this.grant = grant;
		}

		public boolean is(String grant) {
			return Privilege.is(this.grant, grant);
		}

		@Override
		public String toString() {
			return grant;
		}
	}
}
