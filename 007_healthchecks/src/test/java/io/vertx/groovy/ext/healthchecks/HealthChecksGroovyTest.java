/*
 * Runs Groovy snippets against Vert.x health checks, with one passing and one failing check
 * registered and a closure that waits on a CompletableFuture. It checks that results reach Groovy
 * handlers as maps and failures reach them unchanged, and that VertxExtensionModule is the module
 * Groovy loaded for this package.
 */
package io.vertx.groovy.ext.healthchecks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.GroovySystem;
import io.vertx.core.Vertx;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.codehaus.groovy.runtime.metaclass.MetaClassRegistryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class HealthChecksGroovyTest {
  /**
   * One Vert.x instance is shared by all tests and closed once after them.
   */
  static final Vertx vertx = Vertx.vertx();

  @AfterAll
  static void close() throws Exception {
    CompletableFuture<Void> closed = new CompletableFuture<>();
    // Completes on either outcome, so closing waits at most 10 seconds and never fails the run.
    vertx.close(ar -> closed.complete(null));
    closed.get(10, TimeUnit.SECONDS);
  }

  /** Evaluates a snippet with a passing check 'ok', a failing check 'ko' and await { f -> ... }. */
  static Object eval(String snippet) {
    Binding binding = new Binding();
    binding.setVariable("vertx", vertx);
    // await passes a future to the closure and returns its value, waiting at most 5 seconds.
    return new GroovyShell(binding).evaluate("""
        import io.vertx.ext.healthchecks.*
        import java.util.concurrent.*
        def hc = HealthChecks.create(vertx)
          .register('ok') { it.complete(Status.OK()) }
          .register('ko') { it.complete(Status.KO()) }
        def await = { c -> def f = new CompletableFuture(); c(f); f.get(5, TimeUnit.SECONDS) }
        """ + snippet);
  }

  @Test
  void invokeAllAndByNameHandMaps() {
    // One failing check makes the overall outcome DOWN; checks are sorted by id so the comparison
    // does not depend on their order.
    assertEquals(List.of(
        Map.of("checks", List.of(Map.of("id", "ko", "status", "DOWN"), Map.of("id", "ok", "status", "UP")),
            "outcome", "DOWN"),
        Map.of("id", "ok", "status", "UP"),
        Map.of("id", "ko", "status", "DOWN")),
        eval("""
            [await { f -> hc.invoke { it.checks.sort { it.id }; f.complete(it) } },
             await { f -> hc.invoke('ok') { f.complete(it.result()) } },
             await { f -> hc.invoke('ko') { f.complete(it.result()) } }]"""));
    // The module registered under this name must be a VertxExtensionModule, created through the
    // module factory.
    assertInstanceOf(VertxExtensionModule.class, ((MetaClassRegistryImpl) GroovySystem.getMetaClassRegistry())
        .getModuleRegistry().getModule("io.vertx.ext.healthchecks"));
  }

  @Test
  void unknownCheckFailureReachesHandlerUnchanged() {
    // Invoking an unregistered name fails with the message "Not found".
    assertEquals(List.of(true, "Not found"),
        eval("await { f -> hc.invoke('none') { f.complete([it.failed(), it.cause().message]) } }"));
  }
}
