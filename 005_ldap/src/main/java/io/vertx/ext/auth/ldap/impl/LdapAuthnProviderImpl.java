/*
 * Authenticates a username and password by binding to an LDAP server through JNDI. The username is
 * escaped into the configured DN template to form the bind principal, and a successful bind yields
 * a User named after the username, with an "amr" entry of "pwd". When a filter query is
 * configured, the same connection then searches below that DN and copies the first matching
 * entry's attributes into the principal, where LdapAuthzProviderImpl later reads them for roles.
 * The blocking JNDI work runs on a worker thread through executeBlocking, and every outcome
 * reaches the caller as a Future.
 */
package io.vertx.ext.auth.ldap.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.impl.future.PromiseInternal;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authentication.Credentials;
import io.vertx.ext.auth.authentication.UsernamePasswordCredentials;
import io.vertx.ext.auth.ldap.LdapAuthnOptions;
import io.vertx.ext.auth.ldap.LdapAuthnProvider;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

public class LdapAuthnProviderImpl implements LdapAuthnProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapAuthnProviderImpl.class);
    private final Vertx myVertx;
    private final LdapAuthnOptions myConfig;

    public LdapAuthnProviderImpl(Vertx aVertx, LdapAuthnOptions aConfig) {
        myVertx = Objects.requireNonNull(aVertx);
        myConfig = Objects.requireNonNull(aConfig);
    }

    @Override
    public void authenticate(JsonObject aCredentials, Handler<AsyncResult<User>> aHandler) {
        authenticate(aCredentials).onComplete(aHandler);
    }

    /**
     * Wraps the JSON in UsernamePasswordCredentials, so it needs the fields that class reads.
     */
    @Override
    public Future<User> authenticate(JsonObject aCredentials) {
        return authenticate(new UsernamePasswordCredentials(aCredentials));
    }
    
    /**
     * Any RuntimeException here, such as a ClassCastException for another credential type, a
     * checkValid error or the empty-password check, is returned as a failed future instead of
     * thrown.
     */
    @Override
    public Future<User> authenticate(Credentials aCredentials) {
        UsernamePasswordCredentials authInfo;
        try {
            authInfo = (UsernamePasswordCredentials) aCredentials;
            authInfo.checkValid(null);
            // An empty password would make the simple bind an unauthenticated one, which a directory may
            // accept without checking anything.
            if (authInfo.getPassword().isEmpty()) {
                throw new IllegalArgumentException("password cannot be empty");
            }
        } catch (RuntimeException details) {
            return Future.failedFuture(details);
        }
        return getUser(getLdapPrincipal(authInfo.getUsername()), authInfo);
    }

    /**
     * Builds the JNDI environment on the calling thread, then binds and searches on a worker; the
     * returned future completes from the worker result.
     */
    private Future<User> getUser(String aPrincipal, UsernamePasswordCredentials aCredentials) {
        Hashtable<String, Object> environment = new Hashtable<>();
        // Passed as the result handler of executeBlocking, so the worker's complete or fail call
        // reaches this future.
        PromiseInternal<User> internal = ((VertxInternal)myVertx).promise();
        // Obligatory environment settings       
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, myConfig.getURL());

        // Optional environment settings
        if (aPrincipal != null) {
            environment.put(Context.SECURITY_PRINCIPAL, aPrincipal);
        }

        if (aCredentials != null) {
            environment.put(Context.SECURITY_CREDENTIALS, aCredentials.getPassword());
        }

        // Unset options yield "simple" and "follow" here.
        environment.put(Context.SECURITY_AUTHENTICATION, myConfig.getAuthenticationMechanism());
        environment.put(Context.REFERRAL, myConfig.getReferral());

        // Create the initial context to bind to your LDAP server
        myVertx.executeBlocking(promise -> {
            LdapContext context = null;
            NamingEnumeration<SearchResult> searchResults = null;
            try {
                // Creating the context performs the bind, so wrong credentials or an unreachable
                // server throw a NamingException and fail the promise.
                context = new InitialLdapContext(environment, null);
                User user = User.fromName(aCredentials.getUsername());
                user.principal().put("amr", Collections.singletonList("pwd"));
                // Copy the configured attributes of the matching user into the principal
                if (myConfig.getFilterQuery() != null) {
                    String filter = getFilterQuery(aCredentials.getUsername());
                    SearchControls searchControls = getSearchControls();
                    // The search base is the bind DN itself and the scope is the subtree, so only
                    // entries at or below that DN can match.
                    searchResults = context.search(aPrincipal, filter, searchControls);
                    // Only the first match fills the principal; any further match is logged and
                    // ignored.
                    if (searchResults.hasMore()) {
                        SearchResult result = searchResults.next();
                        NamingEnumeration<? extends Attribute> attributes = result.getAttributes().getAll();
                        JsonObject metadata = user.principal();
                        while (attributes.hasMore()) {
                            Attribute attribute = attributes.next();
                            int attributeCount = attribute.size();
                            String id = attribute.getID();
                            // Multi-valued attributes become a JSON array and single values stay
                            // scalar, so a memberOf with values a and b becomes ["a","b"];
                            // attributes with no values are skipped.
                            if (attributeCount > 1) {
                                JsonArray values = new JsonArray();
                                for (int index = 0; index < attributeCount; index++) {
                                    values.add(attribute.get(index));
                                }
                                metadata.put(id, values);
                            } else if (attributeCount == 1) {
                                metadata.put(id, attribute.get(0));
                            }
                        }
                        if (searchResults.hasMore()) {
                            LOGGER.warn("LDAP user filter returns more than one user");
                        }
                    }
                    // Closes the search results before the context, in the same order as the
                    // failure path.
                    searchResults.close();
                }
                context.close();
                promise.complete(user);
            } catch (Throwable t) {
                // A search that fails after the bind still releases the connection.
                try {
                    if (searchResults != null) {
                        searchResults.close();
                    }
                    if (context != null) {
                        context.close();
                    }
                } catch (NamingException closing) {
                    // Close failures are attached to the original error, so the promise still
                    // fails with the first cause.
                    t.addSuppressed(closing);
                }
                promise.fail(t);
            }
         }, internal);
        return internal.future();
    }

    /**
     * Uses subtree scope, and limits the returned attributes only when the list is non-empty;
     * otherwise JNDI returns all attributes.
     */
    private SearchControls getSearchControls() {
        List<String> returningAttributes = myConfig.getUserAttributes();
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        if (returningAttributes != null && !returningAttributes.isEmpty()) {
            searchControls.setReturningAttributes(returningAttributes.toArray(new String[0]));
        }
        return searchControls;
    }

    /**
     * Every "{0}" is replaced by the username escaped for a DN value; with template
     * "uid={0},ou=users" and username "a,b", the principal is "uid=a\,b,ou=users".
     */
    private String getLdapPrincipal(String aPrincipal) {
        return myConfig.getAuthenticationQuery().replace("{0}", Rdn.escapeValue(aPrincipal));
    }

    private String getFilterQuery(String aPrincipal) {
        // With filter "(uid={0})" and username "a*", the filter becomes "(uid=a\2a)", so the star
        // matches literally.
        return myConfig.getFilterQuery().replace("{0}", escapeFilterValue(aPrincipal));
    }

    // Escapes the characters that are special in LDAP search filters (RFC 4515)
    private static String escapeFilterValue(String aValue) {
        StringBuilder builder = new StringBuilder(aValue.length());
        for (char ch : aValue.toCharArray()) {
            // Each special character becomes a backslash and its two-digit hex code; all other
            // characters are copied unchanged.
            switch (ch) {
                case '\\':
                    builder.append("\\5c");
                    break;
                case '*':
                    builder.append("\\2a");
                    break;
                case '(':
                    builder.append("\\28");
                    break;
                case ')':
                    builder.append("\\29");
                    break;
                case '\0':
                    builder.append("\\00");
                    break;
                default:
                    builder.append(ch);
            }
        }
        return builder.toString();
    }

}
