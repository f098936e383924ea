/*
 * Wires four GET routes to handlers built through ServerModule's factories, then starts a Vert.x
 * HTTP server whose options come from the protocol and the signature component's keystore. main
 * creates the component, prints a token, starts the server, prints a URL per page from the port
 * actually bound, blocks on standard input and closes Vert.x. serve is also called by
 * ServerModuleTest to run the same server over https.
 */
package io.github.caltenor.keycloakmock;

import static java.util.concurrent.TimeUnit.SECONDS;

import io.github.caltenor.keycloakmock.impl.UrlConfiguration;
import io.github.caltenor.keycloakmock.impl.dagger.DaggerSignatureComponent;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule_KeystoreBufferFactory;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule_ProvideCookie1HandlerFactory;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule_ProvideCookie2HandlerFactory;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule_ProvideHttpServerOptionsFactory;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule_ProvideIframeHandlerFactory;
import io.github.caltenor.keycloakmock.impl.dagger.ServerModule_ProvideKeycloakJsHandlerFactory;
import io.github.caltenor.keycloakmock.impl.dagger.SignatureComponent;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;

import java.util.List;
import java.util.Map;

// The README's example: prints a signed token, then serves the four pages on a free loopback port
// (over https when the argument says so) until Enter is pressed.
public final class Example {
  /**
   * serve binds handlers by index, so entry 0 must stay the script and entries 1 to 3 the HTML
   * pages in this order.
   */
  public static final List<String> PAGES = List.of("/keycloak.js", "/login-status-iframe.html",
      "/3p-cookies-step1.html", "/3p-cookies-step2.html");

  public static void main(String[] args) throws Exception {
    SignatureComponent signature = DaggerSignatureComponent.create();
    System.out.println(signature.tokenGenerator().getToken(Map.of("sub", "user")));
    Vertx vertx = Vertx.vertx();
    // With no argument the server runs over plain http; any other string goes to UrlConfiguration
    // unchanged.
    String protocol = args.length > 0 ? args[0] : "http";
    HttpServer server = serve(vertx, signature, protocol);
    // Port 0 was requested, so the bound port is only known from actualPort once listen has
    // completed.
    PAGES.forEach(page -> System.out.println(protocol + "://localhost:" + server.actualPort() + page));
    // Blocks until one byte arrives, e.g. when Enter is pressed.
    System.in.read();
    // Waits up to 10 seconds for Vert.x to close; a timeout throws instead of hanging.
    vertx.close().toCompletionStage().toCompletableFuture().get(10, SECONDS);
  }

  public static HttpServer serve(Vertx vertx, SignatureComponent signature, String protocol) throws Exception {
    // One module instance is shared by all the factories below.
    ServerModule module = new ServerModule();
    Router router = Router.router(vertx);
    router.get(PAGES.get(0)).handler(ServerModule_ProvideKeycloakJsHandlerFactory.create(module).get());
    router.get(PAGES.get(1)).handler(ServerModule_ProvideIframeHandlerFactory.create(module).get());
    router.get(PAGES.get(2)).handler(ServerModule_ProvideCookie1HandlerFactory.create(module).get());
    router.get(PAGES.get(3)).handler(ServerModule_ProvideCookie2HandlerFactory.create(module).get());
    return vertx.createHttpServer(ServerModule_ProvideHttpServerOptionsFactory.create(module,
            () -> new UrlConfiguration(protocol),
            ServerModule_KeystoreBufferFactory.create(module, signature::keyStore)).get())
        .requestHandler(router).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture()
        .get(10, SECONDS);
  }
}
