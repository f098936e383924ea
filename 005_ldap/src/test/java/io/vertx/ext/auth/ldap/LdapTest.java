/*
 * Tests LDAP authentication and role authorization against the in-memory directory from
 * LdapExample, extended with a user whose name holds filter and DN special characters. authn
 * builds a provider with or without a user query; roles reads granted roles back as name:value
 * strings.
 */
package io.vertx.ext.auth.ldap;

import static io.vertx.ext.auth.ldap.LdapExample.await;
import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authentication.TokenCredentials;
import io.vertx.ext.auth.authentication.UsernamePasswordCredentials;
import io.vertx.ext.auth.authorization.RoleBasedAuthorization;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

class LdapTest {
    static InMemoryDirectoryServer server;
    /**
     * Created when the class loads and shared by every test.
     */
    static Vertx vertx = Vertx.vertx();

    @BeforeAll
    static void start() throws Exception {
        server = LdapExample.start();
        // uid "a*(,b" is stored literally while the DN escapes the comma as "\,"; sn "aZ(,b"
        // differs from it only where "*" would match as a wildcard.
        server.add("dn: uid=a*(\\,b," + LdapExample.BASE, "objectClass: inetOrgPerson", "uid: a*(,b", "cn: C",
            "sn: aZ(,b", "userPassword: pw");
    }

    @AfterAll
    static void stop() {
        vertx.close();
        server.shutDown(true);
    }

    static LdapAuthnProvider authn(String filter, String... attributes) {
        LdapAuthnOptions options = LdapExample.options(server);
        // With a null filter the provider only binds and copies no attributes.
        return LdapAuthnProvider.create(vertx, filter == null ? options : options.setUserQuery(filter, Arrays.asList(attributes)));
    }

    /**
     * Each granted role is read back as its string, e.g. employeeType:admin.
     */
    static Set<String> roles(User user, String id) {
        return user.authorizations().get(id).stream().map(role -> ((RoleBasedAuthorization) role).getRole())
            .collect(Collectors.toSet());
    }

    @Test
    void authenticatesByBinding() throws Exception {
        User user = await(authn(null).authenticate(new UsernamePasswordCredentials("alice", "secret")));
        // With bind only, the principal holds just the username and amr ["pwd"].
        assertEquals(new JsonObject().put("username", "alice").put("amr", new JsonArray().add("pwd")), user.principal());
    }

    @Test
    void failuresFailTheFuture() {
        Promise<User> wrong = Promise.promise();
        // The callback form with a wrong password; the list below adds a missing password and
        // token credentials, and each future must fail.
        authn(null).authenticate(new JsonObject().put("username", "alice").put("password", "nope"), wrong);
        for (Future<User> future : Arrays.asList(wrong.future(), authn(null).authenticate(new JsonObject().put("username", "alice")),
                authn(null).authenticate(new TokenCredentials("token")))) {
            assertThrows(ExecutionException.class, () -> await(future));
        }
    }

    @Test
    void copiesUserAttributes() throws Exception {
        // Only the requested attributes are copied: single-valued cn as a string, two-valued mail
        // as an array in directory order, and sn, not requested, stays absent.
        User user = await(authn("(uid={0})", "cn", "mail").authenticate(new JsonObject().put("username", "alice").put("password", "secret")));
        assertEquals("Alice", user.principal().getValue("cn"));
        assertEquals(new JsonArray().add("alice@example.com").add("a@example.com"), user.principal().getValue("mail"));
        assertNull(user.principal().getValue("sn"));
    }

    @Test
    void escapesTheUsername() throws Exception {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("a*(,b", "pw");
        // The username is escaped, so it finds the entry by its literal uid.
        assertEquals("C", await(authn("(uid={0})", "cn").authenticate(credentials)).principal().getValue("cn"));
        // "*" taken as a wildcard would match sn "aZ(,b"
        assertNull(await(authn("(sn={0})", "sn").authenticate(credentials)).principal().getValue("sn"));
    }

    @Test
    void grantsRolesHeldByThePrincipal() throws Exception {
        User user = await(authn("(uid={0})", "cn", "employeeType").authenticate(new UsernamePasswordCredentials("alice", "secret")));
        // Only values the principal holds are granted: admin and staff, not guest, and Alice, not
        // Bob.
        await(LdapAuthzProvider.create(Arrays.asList(new LdapRole("employeeType", Arrays.asList("admin", "guest", "staff")),
            new LdapRole("cn", Arrays.asList("Bob", "Alice")))).getAuthorizations(user));
        assertEquals(Set.of("employeeType:admin", "employeeType:staff", "cn:Alice"), roles(user, LdapAuthzProvider.DEFAULT_ID));
    }

    @Test
    void storesAuthorizationsUnderTheId() throws Exception {
        // A user built from JSON shows the provider reads the principal without querying LDAP.
        User user = User.create(new JsonObject().put("ou", "dev"));
        await(LdapAuthzProvider.create(new LdapRole("ou", "dev")).getAuthorizations(user));
        // Under id "one" nothing matches, and the empty set is still stored, so roles(user, "one")
        // finds a set.
        await(LdapAuthzProvider.create("one", new LdapRole("ou", "ops")).getAuthorizations(user));
        Promise<Void> done = Promise.promise();
        // Callback form with a list of roles, stored under id "two".
        LdapAuthzProvider.create("two", Arrays.asList(new LdapRole("ou", "dev"))).getAuthorizations(user, done);
        await(done.future());
        assertEquals(Set.of("ou:dev"), roles(user, LdapAuthzProvider.DEFAULT_ID));
        assertEquals(Set.of(), roles(user, "one"));
        assertEquals(Set.of("ou:dev"), roles(user, "two"));
    }

    @Test
    void buildsFromJson() {
        LdapAuthnOptions options = new LdapAuthnOptions(new JsonObject().put("url", "ldap://h").put("authenticationQuery", "uid={0}"));
        assertEquals("ldap://h", options.getURL());
        assertEquals("uid={0}", options.getAuthenticationQuery());
        // Unset fields default to the simple mechanism and the follow referral.
        assertEquals("simple", options.getAuthenticationMechanism());
        assertEquals("follow", options.getReferral());
        options = new LdapAuthnOptions(new JsonObject().put("authenticationMechanism", "none").put("referral", "ignore"));
        assertEquals("none", options.getAuthenticationMechanism());
        assertEquals("ignore", options.getReferral());
        JsonObject json = new JsonObject().put("name", "group").put("values", new JsonArray().add("a").add("b"));
        LdapRole role = new LdapRole(json);
        assertEquals(json, role.toJson());
        // toString joins name:value pairs with commas, and no values give an empty string.
        assertEquals("group:a,group:b", role.toString());
        assertEquals("", role.setValues(Arrays.asList()).toString());
    }
}
