// Registers a passing and a failing health check and invokes them from Groovy: the results come as maps.
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.ext.healthchecks.HealthChecks
import io.vertx.ext.healthchecks.Status
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

def vertx = Vertx.vertx()
try {
  def hc = HealthChecks.create(vertx)
    .register('disk') { it.complete(Status.OK()) }
    .register('db') { it.complete(Status.KO(new JsonObject([reason: 'unreachable']))) }
  def all = new CompletableFuture(), db = new CompletableFuture()
  hc.invoke { all.complete(it) }
  hc.invoke('db') { db.complete(it) }
  def report = all.get(5, TimeUnit.SECONDS)
  println "all: ${report} (${report.getClass().simpleName})"
  println "db: ${db.get(5, TimeUnit.SECONDS).result()}"
} finally {
  def closed = new CompletableFuture()
  vertx.close { closed.complete(null) }
  closed.get(10, TimeUnit.SECONDS)
}
