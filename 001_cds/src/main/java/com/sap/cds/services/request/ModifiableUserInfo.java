/*
 * Mutable form of UserInfo, obtained through UserInfo.copy() or UserInfo.create(); every setter
 * returns a ModifiableUserInfo, so identity, tenant, roles, attributes and flags can be set in one
 * chained expression.
 */
package com.sap.cds.services.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ModifiableUserInfo extends UserInfo {

    public ModifiableUserInfo setId(String id);

    public ModifiableUserInfo setName(String name);

    public ModifiableUserInfo setTenant(String tenant);

    public ModifiableUserInfo addRole(String role);

    public ModifiableUserInfo removeRole(String role);

    public ModifiableUserInfo setRoles(Set<String> roles);

    /**
     * UserInfo.getAttributeValues looks values up in getAttributes() and yields an empty list when
     * the name is absent.
     */
    public ModifiableUserInfo setAttributeValues(String attributeName, List<String> values);

    public ModifiableUserInfo setAttributes(Map<String, List<String>> attributes);

    public ModifiableUserInfo setUnrestrictedAttributes(Set<String> unrestrictedAttributes);

    public ModifiableUserInfo addUnrestrictedAttribute(String unrestrictedAttribute);

    public ModifiableUserInfo removeUnrestrictedAttribute(String unrestrictedAttribute);

    /**
     * These additional attributes back the POJO view that UserInfo.as(Class) builds by default.
     */
    public ModifiableUserInfo setAdditionalAttributes(Map<String, Object> attributes);

    public ModifiableUserInfo setAdditionalAttribute(String key, Object attribute);

    public ModifiableUserInfo setIsAuthenticated(boolean isAuthenticated);

    public ModifiableUserInfo setIsSystemUser(boolean isSystemUser);
}
