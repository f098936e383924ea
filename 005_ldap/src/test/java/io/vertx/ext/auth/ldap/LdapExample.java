/*
 * Builds the LDAP fixture shared with LdapTest: a directory with one base, one people unit and
 * alice, plus authentication options that bind by DN and a blocking await helper. main
 * authenticates alice with a user query, grants roles from her employeeType values and prints the
 * results.
 */
package io.vertx.ext.auth.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authentication.UsernamePasswordCredentials;
import io.vertx.ext.auth.authorization.RoleBasedAuthorization;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Starts an in-memory LDAP directory on a free loopback port, signs alice in with her attributes
 * and prints her principal and the roles granted to her.
 */
public class LdapExample {
    /**
     * Parent of every user DN; the authentication query appends it to uid={0}.
     */
    static final String BASE = "ou=people,dc=example,dc=com";

    static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 on the loopback address lets the OS choose a free port; the real one is read back
        // with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Parents are added before children, since an LDAP entry needs its parent to exist.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + BASE, "objectClass: organizationalUnit", "ou: people");
        // mail and employeeType each hold two values, to exercise multi-valued attributes.
        server.add("dn: uid=alice," + BASE, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A",
            "mail: alice@example.com", "mail: a@example.com", "employeeType: admin", "employeeType: staff",
            "userPassword: secret");
        server.startListening();
        return server;
    }

    static LdapAuthnOptions options(InMemoryDirectoryServer server) {
        // {0} is replaced by the username to form the bind DN, e.g. alice gives
        // uid=alice,ou=people,dc=example,dc=com.
        return new LdapAuthnOptions().setAuthenticationQuery("uid={0}," + BASE)
            .setURL("ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getListenPort());
    }

    static <T> T await(Future<T> future) throws Exception {
        // Blocks up to 10 seconds; a failed future surfaces as ExecutionException.
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start();
        Vertx vertx = Vertx.vertx();
        try {
            // The user query looks alice up after binding and copies cn, mail and employeeType
            // into her principal.
            LdapAuthnOptions options = options(server).setUserQuery("(uid={0})", Arrays.asList("cn", "mail", "employeeType"));
            User user = await(LdapAuthnProvider.create(vertx, options)
                .authenticate(new UsernamePasswordCredentials("alice", "secret")));
            // Of admin and guest, alice holds only admin, so one role is stored, which prints as
            // [employeeType:admin].
            await(LdapAuthzProvider.create(new LdapRole("employeeType", Arrays.asList("admin", "guest"))).getAuthorizations(user));
            System.out.println("principal: " + user.principal().encode());
            System.out.println("roles: " + user.authorizations().get(LdapAuthzProvider.DEFAULT_ID).stream()
                .map(role -> ((RoleBasedAuthorization) role).getRole()).collect(Collectors.toList()));
        } finally {
            // Vert.x is closed before the directory shuts down.
            await(vertx.close());
            server.shutDown(true);
        }
    }
}
