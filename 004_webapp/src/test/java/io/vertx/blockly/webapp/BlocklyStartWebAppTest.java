/*
 * Runs BlocklyStartWebApp on a free port with user.home, the temp directory and the Vert.x cache
 * redirected into a JUnit temp folder, then drives it over HTTP. Tests run in a fixed order
 * because later ones read what earlier uploads stored, and uploaded XML lands in file-uploads
 * under the working directory, which stop cleans up.
 */
package io.vertx.blockly.webapp;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters: test 3 expects the TestShip.xml stored by test 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BlocklyStartWebAppTest {
  static final String XML = "<xml><block type=\"ship\"/></xml>";
  /**
   * Static, so one temp folder serves the whole class.
   */
  @TempDir static Path tmp;
  static Path home;
  static Vertx vertx;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    // Creates home/naval-robocode/robots and goes two parents up to get home, so compiled ships
    // are installed under the temp folder.
    home = Files.createDirectories(tmp.resolve("home/naval-robocode/robots")).getParent().getParent();
    // These properties are set before the verticle is deployed.
    System.setProperty("user.home", home.toString());
    System.setProperty("java.io.tmpdir", Files.createDirectory(tmp.resolve("tmp")).toString());
    System.setProperty("vertx.cacheDirBase", tmp.resolve("cache").toString());
    // Binds port 0 to learn a free port, then releases it for the verticle to bind through the
    // http.port config.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    vertx = Vertx.vertx();
    CompletableFuture<String> up = new CompletableFuture<>();
    // The deployment callback is bridged into a future so start can wait for it.
    vertx.deployVerticle(new BlocklyStartWebApp(), new DeploymentOptions().setConfig(new JsonObject().put("http.port", port)),
        r -> { if (r.succeeded()) up.complete(r.result()); else up.completeExceptionally(r.cause()); });
    // Throws if deployment fails or takes longer than 10 seconds.
    up.get(10, TimeUnit.SECONDS);
  }

  @AfterAll
  static void stop() {
    // file-uploads is relative to the working directory, not the temp folder, so the stored XML is
    // removed explicitly.
    new File("file-uploads/TestShip.xml").delete();
    if (vertx != null) vertx.close();
  }

  static HttpResponse<String> call(String path, String body) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(java.time.Duration.ofSeconds(10));
    // A null body sends a GET; otherwise the body is POSTed as a form.
    if (body != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  // the body as the editor page sends it
  static HttpResponse<String> upload(String pkg, String ship) throws Exception {
    return upload(pkg, ship, "");
  }

  static HttpResponse<String> upload(String pkg, String ship, String members) throws Exception {
    // Builds minimal ship source, e.g. package shipyard and class TestShip, with optional members
    // placed inside the class.
    String java = "package " + pkg + ";\npublic class " + ship + " extends Object {\n" + members + "}\n";
    return call("/api/uploadship", "javaShipCode=" + URLEncoder.encode(java, StandardCharsets.UTF_8)
        + "xmlExport=" + URLEncoder.encode(XML, StandardCharsets.UTF_8));
  }

  @Test @Order(1)
  void rootRedirectsToServedPage() throws Exception {
    HttpResponse<String> r = call("/", null);
    // The root answers 303 See Other, pointing to the served editor page.
    assertEquals(303, r.statusCode());
    assertEquals("/blockly/index.html", r.headers().firstValue("Location").orElse(null));
    r = call("/blockly/index.html", null);
    assertEquals(200, r.statusCode());
    // The served page must contain the upload endpoint it posts to.
    assertTrue(r.body().contains("/api/uploadship"));
  }

  @Test @Order(2)
  void uploadInstallsClassAndStoresXml() throws Exception {
    // The compiled class is expected under robots in the folder named by the package.
    Path cls = home.resolve("naval-robocode/robots/shipyard/TestShip.class");
    assertEquals(200, upload("shipyard", "TestShip").statusCode());
    assertTrue(Files.isRegularFile(cls));
    // a ship that doesn't compile is refused, and nothing is installed or stored
    assertEquals(406, upload("shipyard", "BrokenShip", "int x = ;\n").statusCode());
    assertFalse(Files.exists(home.resolve("naval-robocode/robots/shipyard/BrokenShip.class")));
    assertFalse(new File("file-uploads/BrokenShip.xml").exists());
    // The XML is stored verbatim under the ship's name.
    assertEquals(XML, Files.readString(Path.of("file-uploads/TestShip.xml")));
  }

  @Test @Order(3)
  void storedShipIsListedAndItsXmlReturned() throws Exception {
    // Ship names come back one per line, so the stored file is matched by a whole line.
    assertTrue(call("/api/shipnames", null).body().lines().anyMatch("TestShip.xml"::equals));
    assertEquals(XML, call("/api/shipxml", "shipFileName=TestShip.xml").body());
    // A name with no stored file answers 404.
    assertEquals(404, call("/api/shipxml", "shipFileName=Galleon.xml").statusCode());
  }

  @Test @Order(4)
  void namesLeavingTheirFolderAreRefused() throws Exception {
    // A "../" in the class name or the package must both give 406.
    assertEquals(406, upload("shipyard", "../Evil").statusCode());
    assertEquals(406, upload("../evil", "Sneaky").statusCode());
    // Nothing may be written outside the expected folders for either name.
    assertFalse(Files.exists(tmp.resolve("Evil.java")));
    assertFalse(Files.exists(home.resolve("naval-robocode/evil")));
    assertFalse(new File("file-uploads/Sneaky.xml").exists());
  }
}
