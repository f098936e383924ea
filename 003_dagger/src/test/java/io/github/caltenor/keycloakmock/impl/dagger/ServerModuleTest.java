/*
 * Tests ServerModule's providers by calling their factories directly: HTTP options take TLS from
 * the keystore only for https, the resources provider returns the configured list, and
 * Example.serve answers each page over TLS. The signature component's keystore is both the
 * server's key material and the client's trust store.
 */
package io.github.caltenor.keycloakmock.impl.dagger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.caltenor.keycloakmock.Example;
import io.github.caltenor.keycloakmock.api.ServerConfig;
import io.github.caltenor.keycloakmock.impl.UrlConfiguration;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerOptions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class ServerModuleTest {
  private final ServerModule module = new ServerModule();

  private final SignatureComponent signature = DaggerSignatureComponent.create();

  @Test
  void tlsFromTheKeystoreOnlyForHttps() {
    // Counts provider calls to show when the options factory reads the keystore.
    AtomicInteger keystoreReads = new AtomicInteger();
    Provider<KeyStore> keyStore = () -> {
      keystoreReads.incrementAndGet();
      return signature.keyStore();
    };
    HttpServerOptions http = options("http", keyStore);
    assertFalse(http.isSsl());
    assertNull(http.getKeyCertOptions());
    // For http the provider is never called, so building plain options needs no keystore.
    assertEquals(0, keystoreReads.get());
    HttpServerOptions https = options("https", keyStore);
    assertTrue(https.isSsl());
    // For https it is read exactly once.
    assertEquals(1, keystoreReads.get());
  }

  private HttpServerOptions options(String protocol, Provider<KeyStore> keyStore) {
    // The protocol reaches the options through a UrlConfiguration provider, like the protocol
    // argument in Example.
    return ServerModule_ProvideHttpServerOptionsFactory.create(module, () -> new UrlConfiguration(protocol),
        ServerModule_KeystoreBufferFactory.create(module, keyStore)).get();
  }

  @Test
  void servesTheConfiguredResourcesAndTheFourPagesOverTls() throws Exception {
    // The resources provider hands back the ServerConfig's list unchanged, e.g. ["app"] gives
    // ["app"].
    assertEquals(List.of("app"),
        ServerModule_ProvideResourcesFactory.create(module, () -> new ServerConfig(List.of("app"))).get());
    Vertx vertx = Vertx.vertx();
    try {
      int port = Example.serve(vertx, signature, "https").actualPort();
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Trusting the same keystore the server uses lets the client accept the server's
      // certificate.
      trust.init(signature.keyStore());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(null, trust.getTrustManagers(), null);
      HttpClient client = HttpClient.newBuilder().sslContext(tls).connectTimeout(Duration.ofSeconds(5)).build();
      for (String page : Example.PAGES) {
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + page))
            .timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        // Content type follows the extension: text/javascript for the .js page, text/html for the
        // three .html pages.
        assertEquals(page.endsWith(".js") ? "text/javascript" : "text/html",
            response.headers().firstValue("content-type").orElse(null));
        // Each body must equal, byte for byte, the file at the same classpath path.
        assertArrayEquals(getClass().getResourceAsStream(page).readAllBytes(), response.body());
      }
    } finally {
      // Closes Vert.x even when an assertion fails, so the server does not outlive the test.
      vertx.close();
    }
  }
}
