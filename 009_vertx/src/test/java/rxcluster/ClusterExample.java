/*
 * Starts a clustered Vert.x on Infinispan through the RxJava 2 API, puts two entries into the
 * cluster-wide map "ships", and prints its keys and values streamed as Flowables. It then prints
 * the detailed cluster health check, and closes Vert.x in finally even when a step fails.
 */
package rxcluster;

import io.vertx.core.VertxOptions;
import io.vertx.ext.cluster.infinispan.InfinispanClusterManager;
import io.vertx.reactivex.core.Vertx;
import io.vertx.reactivex.core.shareddata.AsyncMap;
import io.vertx.reactivex.ext.cluster.infinispan.ClusterHealthCheck;
import io.vertx.reactivex.ext.cluster.infinispan.InfinispanAsyncMap;
import io.vertx.reactivex.ext.healthchecks.HealthChecks;
import java.util.concurrent.TimeUnit;

/** Example: a clustered Vert.x (RxJava 2), the keys and values of a cluster-wide map streamed, the cluster's health. */
public class ClusterExample {

  public static void main(String[] args) {
    // Every step is bounded by a timeout, so main can't wait forever on a cluster that never forms
    // or a stream that never ends.
    Vertx vertx = Vertx.rxClusteredVertx(new VertxOptions().setClusterManager(new InfinispanClusterManager()))
      .timeout(60, TimeUnit.SECONDS).blockingGet();
    try {
      AsyncMap<String, String> map = vertx.sharedData().<String, String>rxGetClusterWideMap("ships").blockingGet();
      map.rxPut("frigate", "Aurora").andThen(map.rxPut("galleon", "Beagle")).blockingAwait(10, TimeUnit.SECONDS);
      // unwrap gives the Infinispan view of the same map, which offers the key and value streams.
      InfinispanAsyncMap<String, String> ispn = InfinispanAsyncMap.unwrap(map);
      System.out.println("keys:   " + ispn.keyStream().toFlowable().toList().timeout(10, TimeUnit.SECONDS).blockingGet());
      System.out.println("values: " + ispn.valueStream().toFlowable().toList().timeout(10, TimeUnit.SECONDS).blockingGet());
      HealthChecks checks = HealthChecks.create(vertx).register("cluster", ClusterHealthCheck.createProcedure(vertx, true));
      System.out.println("health: " + checks.rxInvoke("cluster").timeout(10, TimeUnit.SECONDS).blockingGet().encodePrettily());
    } finally {
      vertx.rxClose().blockingAwait(30, TimeUnit.SECONDS);
    }
  }
}
