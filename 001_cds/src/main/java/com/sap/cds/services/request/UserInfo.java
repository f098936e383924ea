package com.sap.cds.services.request;

import com.sap.cds.Struct;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Holds information about a user that caused a request.
 * 
 */
public interface UserInfo {

    /**
     * Unlike getName(), the id defaults to null, so implementations that do not override it report
     * no id.
     */
    default String getId() {
        return null;
    }

    /**
     * Returns the name of the user.
     * 
     * @return the name of the user
     */
    public String getName();

    /**
     * No tenant by default; callers must handle null.
     */
    default String getTenant() {
        return null;
    }

    /**
     * System user and privileged are separate flags; both default to false.
     */
    default boolean isSystemUser() {
        return false;
    }

    public boolean isAuthenticated();

    /**
     * Returns an indicator whether user is in special role(instance of) "internal
     * user".
     * 
     * @return <code>true</code> whether the user is in special role(instance of)
     *         "internal user"
     */
    default boolean isPrivileged() {
        return false;
    }

    /**
     * Returns whether the user has the given role.
     * 
     * @param role the role to query for
     * @return <code>true</code> whether the user belongs to 'role'
     */
    default boolean hasRole(String role) {
        // Reads getRoles(), so overriding that set is enough; with the default empty set, every
        // check is false.
        return getRoles().contains(role);
    }

    /**
     * Provides the raw authorization information of a request
     *
     * @return the roles of a user within a tenant
     */
    default Set<String> getRoles() {
        return Collections.emptySet();
    }

    /**
     * Returns the attributes with the given name.
     * 
     * @param attributeName the name to select attributes with to query for
     * @return the list of attributes
     * 
     * @deprecated Use {@link #getAttributeValues(String)} instead
     */
    @Deprecated
    default Stream<String> getAttribute(String attributeName) {
        // A deprecated stream view over getAttributeValues, so an unknown name gives an empty
        // stream, not null.
        return getAttributeValues(attributeName).stream();
    }

    /**
     * Returns the attributes with the given name.
     * 
     * @param attributeName the name to select attributes for
     * @return the list of attributes
     */
    default List<String> getAttributeValues(String attributeName) {
        // An absent name maps to an empty list rather than null, so callers can iterate without a
        // check.
        List<String> result = getAttributes().get(attributeName);
        return (result != null) ? result : Collections.emptyList();
    }

    /**
     * Provides the raw authorization information of a request
     * 
     * @return the attributes of a user within a tenant
     */
    default Map<String, List<String>> getAttributes() {
        return Collections.emptyMap();
    }

    /**
     * Returns whether the access is permitted unrestricted/unlimited for the given
     * attribute.
     * 
     * @param attributeName the name to query for
     * @return true, if unlimited access is granted by any of the user's roles, false otherwise
     */
    default boolean isUnrestrictedAttribute(String attributeName) {
        // Like hasRole, this goes through the overridable set; the default empty set means no
        // attribute is unrestricted.
        return getUnrestrictedAttributes().contains(attributeName);
    }

    /**
     * Provide the raw authorization information of an request
     *
     * @return the attributes which are unrestricted/unlimited for the user's roles within a tenant
     */
    default Set<String> getUnrestrictedAttributes() {
        return Collections.emptySet();
    }

    /**
     * Returns a named additional attribute value
     *
     * @param attributeName the name of to attribute query for
     * @return the requested additional attribute objects
     */
    default Object getAdditionalAttribute(String attributeName) {
        // Returns null for an unknown name; unlike getAttributeValues, there is no empty default.
        return getAdditionalAttributes().get(attributeName);
    }

    /**
     * Returns additional information about the user
     *
     * @return a Map (name -> value) with information about the user
     */
    default Map<String, Object> getAdditionalAttributes() {
        return Collections.emptyMap();
    }

    /**
     * Allows accessing additional user info attributes via a POJO.
     * By default the POJO is backed by the map of {@link #getAdditionalAttributes()}.
     * 
     * @param concreteUserInfoClazz the class type of the POJO
     * @return a POJO offering read access, whose writes will be ignored
     */
    default <T extends UserInfo> T as(Class<T> concreteUserInfoClazz) {
        return Struct.access(getAdditionalAttributes()).as(concreteUserInfoClazz);
    }

    /**
     * Copies the current user info into a new one that can be modified.
     * 
     * @return a copy of type {@link ModifiableUserInfo} with the same property values
     */
    default ModifiableUserInfo copy() {
        return UserInfoFactory.INSTANCE.create(this);
    }

    /**
     * Creates a new modifiable user info to be used within a 'logical user' context
     * 
     * @return info object to modify the user
     */
    public static ModifiableUserInfo create() {
        return UserInfoFactory.INSTANCE.create(null);
    }

}
