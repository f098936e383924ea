/*
 * Runs Groovy snippets against a loopback STOMP server to check that clients, options, frames and
 * destinations can be given and read as maps. One Vert.x, one server handler and one server are
 * shared by all tests. For each snippet, eval binds them into a new GroovyShell, builds a client
 * for the server's port, and returns the snippet's last value for the test to compare. Each eval
 * sets a new receivedFrameHandler on the shared handler, so sf completes with the first frame the
 * server receives after that eval starts.
 */
package io.vertx.groovy.ext.stomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import io.vertx.core.Vertx;
import io.vertx.ext.stomp.StompServer;
import io.vertx.ext.stomp.StompServerHandler;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StompGroovyTest {
  static final Vertx vertx = Vertx.vertx();
  static final StompServerHandler handler = StompServerHandler.create(vertx);
  static StompServer server;

  @BeforeAll
  static void listen() throws Exception {
    // Port 0 lets the system pick a free port, which actualPort reports later; the future makes
    // setup block until the server is bound or fails, for at most 10 seconds.
    CompletableFuture<StompServer> up = new CompletableFuture<>();
    StompServer.create(vertx).handler(handler).listen(0, "127.0.0.1",
        ar -> { if (ar.succeeded()) up.complete(ar.result()); else up.completeExceptionally(ar.cause()); });
    server = up.get(10, TimeUnit.SECONDS);
  }

  @AfterAll
  static void close() throws Exception {
    CompletableFuture<Void> closed = new CompletableFuture<>();
    // The future completes whatever the close result, so teardown waits for the close but never
    // fails on it.
    vertx.close(ar -> closed.complete(null));
    closed.get(10, TimeUnit.SECONDS);
  }

  /** Evaluates a snippet with a client made from a map, connect(), await(future) and sf: the server's first frame. */
  static Object eval(String snippet) {
    Binding binding = new Binding();
    binding.setVariable("vertx", vertx);
    binding.setVariable("handler", handler);
    binding.setVariable("port", server.actualPort());
    // The snippet sits inside try so client.close runs even when it throws, and evaluate returns
    // the value of its last expression. Heartbeats set to 0 both ways mean, in STOMP, that none
    // are sent or expected.
    return new GroovyShell(binding).evaluate("""
        import io.vertx.ext.stomp.*
        import java.util.concurrent.*
        def await = { it.get(5, TimeUnit.SECONDS) }
        def sf = new CompletableFuture()
        handler.receivedFrameHandler { sf.complete(it) }
        def client = StompClient.create(vertx, [host: '127.0.0.1', port: port, heartbeat: [x: 0, y: 0]])
        def connect = {
          def f = new CompletableFuture()
          client.connect { it.succeeded() ? f.complete(it.result()) : f.completeExceptionally(it.cause()) }
          await(f)
        }
        try {
        """ + snippet + "\n} finally { client.close() }");
  }

  @Test
  void clientFromMapAndOptionsAsMap() {
    assertEquals(Map.of("host", "127.0.0.1", "port", server.actualPort()),
        eval("connect(); client.options().subMap(['host', 'port'])"));
  }

  @Test
  void frameHandlersReceiveMaps() {
    // Each future keeps only the first frame its handler sees, and later completes are ignored:
    // CONNECTED received, CONNECT written, then the ERROR that follows a commit of an unknown
    // transaction.
    assertEquals(List.of("CONNECTED", "CONNECT", "ERROR"), eval("""
        def got = (1..3).collect { new CompletableFuture() }
        client.receivedFrameHandler { got[0].complete(it) }.writingFrameHandler { got[1].complete(it) }
          .errorFrameHandler { got[2].complete(it) }
        connect().commit('no-such-transaction')
        got.collect { await(it).command }"""));
  }

  @Test
  void bridgeFromMapAndDestinationCallsWithMapFrames() {
    // The second unsubscribe of s1 returns false because the subscription is already gone. rec is
    // a map of two closures coerced to a Destination: ack and nack both record the frame's id and
    // return true and false, so acked ends as [m1, m2].
    assertEquals(List.of("hi", true, false, true, false, List.of("m1", "m2")), eval("""
        def msg = new CompletableFuture()
        client.receivedFrameHandler { if (it.command == 'MESSAGE') msg.complete(it) }
        connect()
        def conn = await(sf).connection()
        def d = Destination.bridge(vertx, [inboundPermitteds: [[address: 'news']], outboundPermitteds: [[address: 'news']]])
        d.subscribe(conn, [command: 'SUBSCRIBE', destination: 'news', id: 's1'])
        d.dispatch(conn, [command: 'SEND', destination: 'news', body: 'aGk='])
        def acked = []
        def rec = [ack: { c, f -> acked << f.id; true }, nack: { c, f -> acked << f.id; false }] as Destination
        [await(msg).bodyAsString, d.unsubscribe(conn, [command: 'UNSUBSCRIBE', id: 's1']),
         d.unsubscribe(conn, [command: 'UNSUBSCRIBE', id: 's1']),
         rec.ack(conn, [command: 'ACK', id: 'm1']), rec.nack(conn, [command: 'NACK', id: 'm2']), acked]"""));
  }

  @Test
  void serverWritesMapFramesAndSeesFramesAndAcknowledgementsAsMaps() {
    // s.frame() is the first frame the server received, the client's CONNECT. onAck is called
    // directly with one SUBSCRIBE and one MESSAGE frame, and the ack handler reports their
    // commands.
    assertEquals(List.of("CONNECT", "hi", "SUBSCRIBE", List.of("MESSAGE")), eval("""
        def msg = new CompletableFuture(), ack = new CompletableFuture()
        client.receivedFrameHandler { if (it.command == 'MESSAGE') msg.complete(it) }
        handler.onAckHandler { ack.complete([it.subscription().command, it.frames()*.command]) }
        connect()
        def s = await(sf)
        s.connection().write([command: 'MESSAGE', destination: 'news', headers: ['message-id': 'm1', subscription: 's1'], body: 'aGk='])
        handler.onAck(s.connection(), new Frame(Frame.Command.SUBSCRIBE, [id: 's1', destination: 'news'], null),
            [new Frame(Frame.Command.MESSAGE, ['message-id': 'm1', destination: 'news', subscription: 's1'], null)])
        [s.frame().command, await(msg).bodyAsString, *await(ack)]"""));
  }

  @Test
  void nullsPassThrough() {
    // Null frame handlers are accepted, a client made from a null map has null options, and an
    // acknowledgement with a null subscription and a null frame still reaches the handler; the
    // safe navigation in collect keeps that null.
    assertEquals(Arrays.asList(null, null, Arrays.asList(null, "MESSAGE")), eval("""
        client.receivedFrameHandler(null).writingFrameHandler(null).errorFrameHandler(null)
        connect()
        def ack = new CompletableFuture()
        handler.onAckHandler { ack.complete([it.subscription(), it.frames().collect { it?.command }]) }
        handler.onAck(await(sf).connection(), null, [null, new Frame(Frame.Command.MESSAGE, [:], null)])
        [StompClient.create(vertx, null as Map).options(), *await(ack)]"""));
  }
}
