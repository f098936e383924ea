/*
 * Turns the attributes that LdapAuthnProviderImpl copies into a user's principal into role
 * authorizations. For each configured role and each of its values, a match against the principal
 * attribute of the same name adds a RoleBasedAuthorization named "name:value". The set is stored
 * on the user under this provider's ID, and the future completes at once without I/O.
 */
package io.vertx.ext.auth.ldap.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authorization.Authorization;
import io.vertx.ext.auth.authorization.RoleBasedAuthorization;
import io.vertx.ext.auth.ldap.LdapAuthzProvider;
import io.vertx.ext.auth.ldap.LdapRole;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LdapAuthzProviderImpl implements LdapAuthzProvider {        
    private final List<LdapRole> myRoles;
    private final String myID;

    public LdapAuthzProviderImpl(String aID, LdapRole aRole) {
        myID = aID;
        myRoles = Arrays.asList(aRole);
    }

    public LdapAuthzProviderImpl(String aID, List<LdapRole> aRolesList) {
        myID = aID;
        myRoles = aRolesList;
    }

    @Override
    public String getId() {
        return myID;
    }

    @Override
    public Future<Void> getAuthorizations(User aUser) {
        // A set, so a value matched more than once yields one authorization.
        Set<Authorization> result = new HashSet<>();
        JsonObject principal = aUser.principal();
        myRoles.forEach(role -> {
            String name = role.getName();
            for (String value : role.getValues()) {
                // A scalar match is tried first, and array elements only if it fails; a role
                // memberOf:admins matches either memberOf "admins" or an array containing
                // "admins".
                if (equal(principal.getString(name), value)) {
                    result.add(RoleBasedAuthorization.create(name + ':' + value));
                } else if (principal.getValue(name) instanceof JsonArray) {
                    JsonArray attributes = principal.getJsonArray(name, new JsonArray());
                    for (int index = 0; index < attributes.size(); index++) {
                        if (equal(attributes.getString(index), value)) {
                            result.add(RoleBasedAuthorization.create(name + ':' + value));
                        }
                    }
                }
            }
        });
        aUser.authorizations().add(getId(), result);
        return Future.succeededFuture();
    }

    @Override
    public void getAuthorizations(User user, Handler<AsyncResult<Void>> handler) {
        getAuthorizations(user).onComplete(handler);
    }

    /**
     * False when either side is null, so missing attributes or array elements never match.
     */
    private boolean equal(String aAttribute, String aValue) {
        return aAttribute != null && aValue != null ? aAttribute.equals(aValue) : false; 
    }
}
