// Starts vertx-stomp's own STOMP server on a free loopback port and talks to it from Groovy:
// client options and the frames seen on both sides come as maps.
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.ext.stomp.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

def vertx = Vertx.vertx()
def await = { it.get(5, TimeUnit.SECONDS) }
def done = { f -> { ar -> ar.succeeded() ? f.complete(ar.result()) : f.completeExceptionally(ar.cause()) } }
try {
  def handler = StompServerHandler.create(vertx)
  handler.receivedFrameHandler { println "server got: ${it.frame()}" }
  def up = new CompletableFuture()
  StompServer.create(vertx).handler(handler).listen(0, '127.0.0.1', done(up))
  def client = StompClient.create(vertx, [host: '127.0.0.1', port: await(up).actualPort(), heartbeat: [x: 0, y: 0]])
  println "client options: ${client.options().subMap(['host', 'port', 'heartbeat'])}"
  def message = new CompletableFuture()
  client.receivedFrameHandler { println "client got: ${it}"; if (it.command == 'MESSAGE') message.complete(it) }
  def connected = new CompletableFuture()
  client.connect(done(connected))
  def conn = await(connected)
  conn.subscribe('/news') { }
  conn.send('/news', Buffer.buffer('hello'))
  println "message body: ${await(message).bodyAsString}"
  client.close()
} finally {
  def closed = new CompletableFuture()
  vertx.close { closed.complete(null) }
  closed.get(10, TimeUnit.SECONDS)
}
