// Starts the Consul stand-in, watches a key through the Groovy extensions, puts the key twice and
// prints the previous and the next value that each change brings to the watch's handler.
import io.vertx.core.Vertx
import io.vertx.ext.consul.ConsulClient
import io.vertx.ext.consul.Watch
import stubs.consul.ConsulStandIn

import java.util.concurrent.LinkedBlockingQueue

import static java.util.concurrent.TimeUnit.SECONDS

def consul = new ConsulStandIn(0)
def vertx = Vertx.vertx()
def options = [host: 'localhost', port: consul.port]
def client = ConsulClient.create(vertx, options)
def results = new LinkedBlockingQueue()
def watch = Watch.key('greeting', vertx, options).setHandler { r -> results.put(r) }.start()
try {
  results.poll(10, SECONDS) // the first result: no key yet
  ['hello', 'hi'].each { value ->
    client.putValue('greeting', value) {}
    def r = results.poll(10, SECONDS)
    println "prev: ${r.prevResult()?.value}, next: ${r.nextResult()?.value}"
  }
} finally {
  watch.stop()
  client.close()
  vertx.close()
  consul.close()
}
