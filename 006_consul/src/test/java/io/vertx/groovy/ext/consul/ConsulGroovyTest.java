/*
 * Runs Groovy snippets against the Vert.x Consul client and watches, talking to a ConsulStandIn
 * server on a free port. eval prepends imports, the options map o and the put and first helpers,
 * so each test is a single script whose last value is compared with Java lists and maps.
 */
package io.vertx.groovy.ext.consul;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import io.vertx.core.Vertx;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.consul.ConsulStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ConsulGroovyTest {
  static ConsulStandIn consul;
  static Vertx vertx;

  @BeforeAll
  static void start() throws IOException {
    // Port 0 lets the server choose a free port, read back through getPort.
    consul = new ConsulStandIn(0);
    vertx = Vertx.vertx();
  }

  @AfterAll
  static void stop() {
    vertx.close();
    consul.close();
  }

  /** Evaluates a snippet given vertx, options o for the agent, put(key, value) and first(watch): its first result. */
  static Object eval(String snippet) {
    return eval(consul.getPort(), snippet);
  }

  /**
   * Takes the port explicitly so a test can point the client at a port where nothing listens.
   */
  static Object eval(int port, String snippet) {
    Binding b = new Binding();
    b.setVariable("vertx", vertx);
    b.setVariable("port", port);
    // put creates a client, stores a value and returns whether it succeeded, waiting up to 5
    // seconds, then closes the client; first starts a watch, returns its first result or null
    // after 5 seconds, then stops the watch.
    return new GroovyShell(b).evaluate("import io.vertx.ext.consul.*\nimport java.util.concurrent.*\n"
      + "import static java.util.concurrent.TimeUnit.SECONDS\ndef o = [host: 'localhost', port: port]\n"
      + "def put = { k, v -> def c = ConsulClient.create(vertx, o); def f = new CompletableFuture()\n"
      + "  c.putValue(k, v) { f.complete(it.succeeded()) }; try { f.get(5, SECONDS) } finally { c.close() } }\n"
      + "def first = { w -> def q = new LinkedBlockingQueue(); w.setHandler { q.put(it) }.start()\n"
      + "  try { q.poll(5, SECONDS) } finally { w.stop() } }\n" + snippet);
  }

  @Test
  void clientFromMapTalksToConsul() {
    // The get runs inside the put callback, so it reads after the write has completed.
    assertEquals("v", eval("def c = ConsulClient.create(vertx, o); def f = new CompletableFuture()\n"
      + "c.putValue('job1', 'v') { c.getValue('job1') { g -> f.complete(g.result().value) } }\n"
      + "try { f.get(5, SECONDS) } finally { c.close() }"));
  }

  @Test
  void eachWatchFromMapDeliversConsulState() {
    // Key, key-prefix and node watches each deliver current state as their first result: the value
    // "x", the key list and the node names.
    assertEquals(asList("x", List.of("job2/a"), List.of("stand-in")), eval("put('job2/a', 'x')\n"
      + "[first(Watch.key('job2/a', vertx, o)).nextResult().value, first(Watch.keyPrefix('job2/', vertx, o)).nextResult().list*.key,\n"
      + " first(Watch.nodes(vertx, o)).nextResult().list*.name]"));
  }

  @Test
  void watchesSeeServicesAndEventsGivenThroughTheClient() {
    // The first result of each watch is drained while the queues are built, so later polls see
    // only changes made after that: registering web adds it to the services list with port 8080,
    // the fired event id matches the watched one, and deregistering turns ["consul", "web"] into
    // ["consul"].
    assertEquals(asList(asList("consul", "web"), List.of(8080), true, asList(asList("consul", "web"), List.of("consul"))), eval(
      "def c = ConsulClient.create(vertx, o), ws = [Watch.services(vertx, o), Watch.service('web', vertx, o), Watch.events('deploy', vertx, o)]\n"
      + "def qs = ws.collect { w -> def q = new LinkedBlockingQueue(); w.setHandler { q.put(it) }.start(); q.poll(5, SECONDS); q }\n"
      + "def call = { m, a -> def f = new CompletableFuture(); c.\"$m\"(a) { f.complete(it.result()) }; f.get(5, SECONDS) }\n"
      + "try { call('registerService', new ServiceOptions().setName('web').setId('web1').setPort(8080))\n"
      + "  def r = [qs[0].poll(5, SECONDS).nextResult().list*.name, qs[1].poll(5, SECONDS).nextResult().list*.service*.port,\n"
      + "    call('fireEvent', 'deploy').id == qs[2].poll(5, SECONDS).nextResult().list[0].id]\n"
      + "  call('deregisterService', 'web1'); r << qs[0].poll(5, SECONDS).with { [prevResult().list*.name, nextResult().list*.name] }\n"
      + "} finally { ws*.stop(); c.close() }"));
  }

  @Test
  void handlerSeesPreviousAndNextValueOfAKeyPutTwice() {
    // The first result has no previous value, e.g. [null, "one"]; after the second put it is
    // ["one", "two"], and setHandler returns the same watch.
    assertEquals(asList(asList(null, "one"), asList("one", "two"), true), eval("put('job3', 'one'); def q = new LinkedBlockingQueue()\n"
      + "def w = Watch.key('job3', vertx, o), same = w.setHandler { r -> q.put([r.prevResult()?.value, r.nextResult()?.value]) }.is(w)\n"
      + "w.start(); try { [q.poll(5, SECONDS), put('job3', 'two') ? q.poll(5, SECONDS) : null, same] } finally { w.stop() }"));
  }

  @Test
  void resultsGiveJsonAsMapsAndLists() {
    // A map of closures is coerced into a WatchResult, and its JSON values come back as a Groovy
    // list and a LinkedHashMap.
    assertEquals(asList(List.of(1), Map.of("a", 1), "LinkedHashMap"), eval("def r = [prevResult: { new io.vertx.core.json.JsonArray([1]) },\n"
      + " nextResult: { new io.vertx.core.json.JsonObject([a: 1]) }] as WatchResult\n"
      + "[r.prevResult(), r.nextResult(), r.nextResult().getClass().simpleName]"));
  }

  @Test
  void watchWithoutAgentDeliversFailure() throws IOException {
    int free;
    // The socket is closed before use, so the watch finds no agent on that port.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      free = s.getLocalPort();
    }
    // Without an agent the result is failed with a cause and both previous and next results are
    // null.
    assertEquals(asList(true, null, null, true), eval(free, "def r = first(Watch.key('k', vertx, o))\n"
      + "[r.failed(), r.prevResult(), r.nextResult(), r.cause() != null]"));
  }
}
