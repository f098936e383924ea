/*
 * Checks one clustered Vert.x through both the RxJava 1 and RxJava 2 wrappers. Each wrapper
 * streams the keys and values of its own cluster-wide map and runs the cluster health checks. Both
 * wrappers share one core instance made once for the class, so the cluster has one node, and every
 * blocking wait goes through get with a 30 second timeout.
 */
package rxcluster;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.subscribers.TestSubscriber;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.cluster.infinispan.InfinispanClusterManager;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One clustered Vert.x (Infinispan, JGroups in this JVM: src/test/resources/jgroups.xml) seen through both Rx APIs. */
class ClusterRxTest {

  static io.vertx.reactivex.core.Vertx vertx2;
  static io.vertx.rxjava.core.Vertx vertx1;

  @BeforeAll
  static void start() {
    vertx2 = get(io.vertx.reactivex.core.Vertx.rxClusteredVertx(new VertxOptions().setClusterManager(new InfinispanClusterManager())));
    // newInstance wraps the core instance behind vertx2, so closing vertx2 in stop also closes
    // what vertx1 uses.
    vertx1 = io.vertx.rxjava.core.Vertx.newInstance(vertx2.getDelegate());
  }

  @AfterAll
  static void stop() {
    if (vertx2 != null) vertx2.rxClose().blockingAwait(30, SECONDS);
  }

  static <T> T get(io.reactivex.Single<T> single) {
    return single.timeout(30, SECONDS).blockingGet();
  }

  static <T> T get(rx.Single<T> single) {
    return single.timeout(30, SECONDS).toBlocking().value();
  }

  @Test
  void rxJava1StreamsKeysAndValues() {
    io.vertx.rxjava.core.shareddata.AsyncMap<String, Integer> map = get(vertx1.sharedData().rxGetClusterWideMap("rx1"));
    get(map.rxPut("a", 1));
    get(map.rxPut("b", 2));
    io.vertx.rxjava.ext.cluster.infinispan.InfinispanAsyncMap<String, Integer> ispn =
      io.vertx.rxjava.ext.cluster.infinispan.InfinispanAsyncMap.unwrap(map);
    assertEquals(Set.of("a", "b"), Set.copyOf(get(ispn.keyStream().toObservable().toList().toSingle())));
    assertEquals(Set.of(1, 2), Set.copyOf(get(ispn.valueStream().toObservable().toList().toSingle())));
  }

  @Test
  void rxJava2StreamsKeysAndValues() throws InterruptedException {
    io.vertx.reactivex.core.shareddata.AsyncMap<String, Integer> map = get(vertx2.sharedData().rxGetClusterWideMap("rx2"));
    get(map.rxPut("a", 1).toSingleDefault(0));
    get(map.rxPut("b", 2).toSingleDefault(0));
    io.vertx.reactivex.ext.cluster.infinispan.InfinispanAsyncMap<String, Integer> ispn =
      io.vertx.reactivex.ext.cluster.infinispan.InfinispanAsyncMap.unwrap(map);
    // Results are compared as sets, so the order in which the stream gives them doesn't matter.
    assertEquals(Set.of("a", "b"), Set.copyOf(get(ispn.keyStream().toFlowable().toList())));
    assertEquals(Set.of(1, 2), Set.copyOf(get(ispn.valueStream().toFlowable().toList())));
    // take(1) cancels the stream after its first key, and the list must still complete within the
    // timeout.
    assertEquals(1, get(ispn.keyStream().toFlowable().take(1).toList()).size());

    for (int first = 0; first < 2; first++) { // the first demand comes after the first value arrived, then before it
      // test(first) asks for 0, then 1, items at subscription, and after 200 ms exactly that many
      // must have arrived. requestMore raises the total demand to 3, above the two values, so the
      // stream can send both and then complete.
      TestSubscriber<Integer> values = ispn.valueStream().toFlowable().test(first);
      Thread.sleep(200);
      values.assertValueCount(first).requestMore(3 - first).awaitTerminalEvent(30, SECONDS); // both values, the end
      assertEquals(Set.of(1, 2), Set.copyOf(values.assertComplete().values()));
    }
  }

  @Test
  void rxJava1HealthChecksReportTheClusterUp() {
    io.vertx.rxjava.ext.healthchecks.HealthChecks checks = io.vertx.rxjava.ext.healthchecks.HealthChecks.create(vertx1)
      .register("plain", io.vertx.rxjava.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx1))
      .register("detailed", io.vertx.rxjava.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx1, true))
      .register("brief", io.vertx.rxjava.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx1, false));
    assertUp(get(checks.rxInvoke("plain")), get(checks.rxInvoke("detailed")), get(checks.rxInvoke("brief")));
  }

  @Test
  void rxJava2HealthChecksReportTheClusterUp() {
    io.vertx.reactivex.ext.healthchecks.HealthChecks checks = io.vertx.reactivex.ext.healthchecks.HealthChecks.create(vertx2)
      .register("plain", io.vertx.reactivex.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx2))
      .register("detailed", io.vertx.reactivex.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx2, true))
      .register("brief", io.vertx.reactivex.ext.cluster.infinispan.ClusterHealthCheck.createProcedure(vertx2, false));
    assertUp(get(checks.rxInvoke("plain")), get(checks.rxInvoke("detailed")), get(checks.rxInvoke("brief")));
  }

  /** The detailed check tells the cluster's health and its one node; without details there is no data. */
  static void assertUp(JsonObject plain, JsonObject detailed, JsonObject brief) {
    // status::encode builds the failure message only when a check isn't UP, and it shows the whole
    // answer.
    for (JsonObject status : List.of(plain, detailed, brief)) assertEquals("UP", status.getString("status"), status::encode);
    JsonObject cluster = detailed.getJsonObject("data").getJsonObject("clusterHealth");
    assertEquals("HEALTHY", cluster.getString("healthStatus"));
    // The count is 1 because this JVM hosts the only node of the cluster.
    assertEquals(1, cluster.getInteger("numberOfNodes"));
    assertNull(brief.getJsonObject("data"));
  }
}
