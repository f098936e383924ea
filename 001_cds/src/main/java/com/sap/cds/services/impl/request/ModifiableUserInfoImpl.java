/*
 * Presents a user whose properties start as the values of a wrapped previous UserInfo and can be
 * overridden one by one through setters that return this. The constructor registers each property
 * with a shared ModifiedValues instance, giving it the matching getter of the previous user as its
 * source, and every accessor reads through that property. The add and remove methods for roles and
 * unrestricted attributes first copy the current set into a local TreeSet marked as modified, so
 * edits go to that copy and not to the set the previous user returned. isPrivileged reads only the
 * previous user.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.feature.util.ClassMethods;
import com.sap.cds.services.impl.utils.ModifiedValues;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.UserInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

class ModifiableUserInfoImpl implements ModifiableUserInfo {

	/**
	 * Source of every value not yet overridden; also answers hasRole and isPrivileged directly.
	 */
	private final UserInfo prevUserInfo;

	/**
	 * Shared registry that creates the properties below; each property keeps an override apart
	 * from its source getter.
	 */
	private final ModifiedValues modifyValues = new ModifiedValues();

	private final ModifiedValues.Property<String> id;
	private final ModifiedValues.Property<String> name;
	private final ModifiedValues.Property<String> tenant;

	private final ModifiedValues.Property<Set<String>> roles;
	private final ModifiedValues.Property<Set<String>> unrestrictedAttributes;

	private final ModifiedValues.Property<Boolean> systemUser;
	private final ModifiedValues.Property<Boolean> authenticated;

	/**
	 * Map properties take two getters from the previous user, one for the whole map and one for a
	 * single key, which getAttributeValues and getAdditionalAttribute reach through getMapValue.
	 */
	private final ModifiedValues.MapProperty<String, List<String>> attributes;
	private final ModifiedValues.MapProperty<String, Object> additionalAttributes;

	ModifiableUserInfoImpl(@Nonnull final UserInfo prevUserInfo) {
		this.prevUserInfo = prevUserInfo;

		this.id = modifyValues.field("id", prevUserInfo::getId);
		this.name = modifyValues.field("name", prevUserInfo::getName);
		this.tenant = modifyValues.field("tenant", prevUserInfo::getTenant);

		this.roles = modifyValues.field("roles", prevUserInfo::getRoles);
		this.unrestrictedAttributes =
				modifyValues.field("unrestrictedAttributes", prevUserInfo::getUnrestrictedAttributes);

		this.systemUser = modifyValues.field("isSystemUser", prevUserInfo::isSystemUser);
		this.authenticated = modifyValues.field("isAuthenticated", prevUserInfo::isAuthenticated);

		this.attributes =
				modifyValues.field("attributes", prevUserInfo::getAttributes, prevUserInfo::getAttributeValues);
		this.additionalAttributes = modifyValues.field(
				"additionalAttributes", prevUserInfo::getAdditionalAttributes, prevUserInfo::getAdditionalAttribute);
	}

	@Override
	public String getId() {
		return id.getValue();
	}

	@Override
	public ModifiableUserInfo setId(String val) {
		// Setters record an override in the property and return this for chaining.
		id.modifyValue(val);
		return this;
	}

	@Override
	public String getName() {
		return name.getValue();
	}

	@Override
	public ModifiableUserInfo setName(String val) {
		name.modifyValue(val);
		return this;
	}

	@Override
	public String getTenant() {
		return tenant.getValue();
	}

	@Override
	public ModifiableUserInfo setTenant(String val) {
		tenant.modifyValue(val);
		return this;
	}

	@Override
	public Set<String> getRoles() {
		return roles.getValue();
	}

	@Override
	public boolean hasRole(String role) {
		if (roles.isModified()) { // local list may have more entries than the list in prevUserInfo
			return getRoles().contains(role);
		} else {
			// Without an override the check is delegated, so the previous user's own hasRole logic
			// stays in effect.
			return prevUserInfo.hasRole(role);
		}
	}

	@Override
	public ModifiableUserInfo setRoles(@Nonnull Set<String> val) {
		roles.modifyValue(val);
		return this;
	}

	@Override
	public ModifiableUserInfo addRole(String role) {
		// On the first edit the current roles, still those of the previous user, are copied into a
		// sorted TreeSet that becomes the override; later calls reuse that copy. Duplicates
		// collapse, so adding a role twice leaves one entry.
		if (roles.getModifiedValue() == null) {
			roles.modifyValue(new TreeSet<>(getRoles()));
		}
		roles.getModifiedValue().add(role);
		return this;
	}

	@Override
	public ModifiableUserInfo removeRole(@Nonnull String val) {
		// Same copy-on-first-edit step as addRole; removing an absent role leaves the copy
		// unchanged but still marks roles as modified.
		if (roles.getModifiedValue() == null) {
			roles.modifyValue(new TreeSet<>(getRoles()));
		}
		roles.getModifiedValue().remove(val);
		return this;
	}

	@Override
	public List<String> getAttributeValues(@Nonnull String att) {
		List<String> result = attributes.getMapValue(att);
		// An attribute with no values reads as an empty list, never null.
		return result != null ? result : Collections.emptyList();
	}

	@Override
	public ModifiableUserInfo setAttributeValues(@Nonnull String attribute, @Nonnull List<String> values) {
		attributes.modifyMapValue(attribute, values);
		return this;
	}

	@Override
	public Map<String, List<String>> getAttributes() {
		return attributes.getValue();
	}

	@Override
	public ModifiableUserInfo setAttributes(@Nonnull Map<String, List<String>> val) {
		attributes.modifyValue(val);
		return this;
	}

	@Override
	public Object getAdditionalAttribute(@Nonnull String name) {
		return additionalAttributes.getMapValue(name);
	}

	@Override
	public Map<String, Object> getAdditionalAttributes() {
		return additionalAttributes.getValue();
	}

	@Override
	public ModifiableUserInfo setAdditionalAttributes(@Nonnull Map<String, Object> val) {
		additionalAttributes.modifyValue(val);
		return this;
	}

	@Override
	public ModifiableUserInfo setAdditionalAttribute(@Nonnull String name, @Nonnull Object value) {
		additionalAttributes.modifyMapValue(name, value);
		return this;
	}

	@Override
	public Set<String> getUnrestrictedAttributes() {
		return unrestrictedAttributes.getValue();
	}

	@Override
	public ModifiableUserInfo setUnrestrictedAttributes(Set<String> val) {
		unrestrictedAttributes.modifyValue(val);
		return this;
	}

	@Override
	public ModifiableUserInfo addUnrestrictedAttribute(@Nonnull String val) {
		// Copies the current unrestricted attributes into a TreeSet override before the first
		// edit, as addRole does for roles.
		if (unrestrictedAttributes.getModifiedValue() == null) {
			unrestrictedAttributes.modifyValue(new TreeSet<>(getUnrestrictedAttributes()));
		}
		unrestrictedAttributes.getModifiedValue().add(val);
		return this;
	}

	@Override
	public ModifiableUserInfo removeUnrestrictedAttribute(String val) {
		if (unrestrictedAttributes.getModifiedValue() == null) {
			unrestrictedAttributes.modifyValue(new TreeSet<>(getUnrestrictedAttributes()));
		}
		unrestrictedAttributes.getModifiedValue().remove(val);
		return this;
	}

	@Override
	public boolean isAuthenticated() {
		Boolean value = authenticated.getValue();
		// A null stored flag counts as not authenticated.
		return value != null ? value : false;
	}

	@Override
	public ModifiableUserInfo setIsAuthenticated(boolean val) {
		authenticated.modifyValue(val);
		return this;
	}

	@Override
	public boolean isSystemUser() {
		Boolean value = systemUser.getValue();
		// A missing flag means not a system user.
		return value != null ? value : false;
	}

	@Override
	public ModifiableUserInfo setIsSystemUser(boolean val) {
		this.systemUser.modifyValue(val);
		return this;
	}

	@Override
	public boolean isPrivileged() {
		return prevUserInfo.isPrivileged(); // this could be also changed in ModifiableUserInfo by addUnrestrictedAttribute or addRole
	}

	@Override
	public <T extends UserInfo> T as(@Nonnull Class<T> userInfoClazz) {
		// uses 'this' with already changed Attributes instead of only use prevUserInfo
		return ClassMethods.as(userInfoClazz, UserInfo.class, this, this::getAdditionalAttributes);
	}
}
