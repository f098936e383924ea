/*
 * Public entry point for LDAP role authorization; its factories build an LdapAuthzProviderImpl
 * from one role or a list of roles, under either a caller-chosen ID or DEFAULT_ID.
 */
package io.vertx.ext.auth.ldap;

import io.vertx.codegen.annotations.VertxGen;
import io.vertx.ext.auth.authorization.AuthorizationProvider;
import io.vertx.ext.auth.ldap.impl.LdapAuthzProviderImpl;

import java.util.List;

@VertxGen
public interface LdapAuthzProvider extends AuthorizationProvider {
    /**
     * The fully qualified interface name, used as the key for a user's authorizations when no ID
     * is given.
     */
    String DEFAULT_ID = LdapAuthzProvider.class.getName();

    static LdapAuthzProvider create(String aID, List<LdapRole> aRolesList) {
        return new LdapAuthzProviderImpl(aID, aRolesList);
    }

    static LdapAuthzProvider create(String aID, LdapRole aRole) {
        return new LdapAuthzProviderImpl(aID, aRole);
    }

    static LdapAuthzProvider create(List<LdapRole> aRolesList) {
        return new LdapAuthzProviderImpl(DEFAULT_ID, aRolesList);
    }

    static LdapAuthzProvider create(LdapRole aRole) {
        return new LdapAuthzProviderImpl(DEFAULT_ID, aRole);
    }
}
