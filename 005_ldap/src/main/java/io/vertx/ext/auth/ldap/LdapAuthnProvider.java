/*
 * Public entry point for LDAP authentication; its factory returns an LdapAuthnProviderImpl bound
 * to the given Vert.x instance and options.
 */
package io.vertx.ext.auth.ldap;

import io.vertx.codegen.annotations.VertxGen;
import io.vertx.core.Vertx;
import io.vertx.ext.auth.authentication.AuthenticationProvider;
import io.vertx.ext.auth.ldap.impl.LdapAuthnProviderImpl;

@VertxGen
public interface LdapAuthnProvider extends AuthenticationProvider {

    static LdapAuthnProvider create(Vertx aVertx, LdapAuthnOptions aConfig) {
        return new LdapAuthnProviderImpl(aVertx, aConfig);
    }
}
