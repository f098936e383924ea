/*
 * A stand-in for a Consul agent, for 006_consul's tests and example (Consul itself can't be had here).
 * An HTTP server on loopback that answers, from in-memory state, just the parts of Consul's v1 HTTP API that
 * the Vert.x Consul client and its watches call: a key or a key prefix (GET /v1/kv/..., recurse), putting a
 * key (PUT /v1/kv/...), the catalog's services and nodes, a service's health entries and the event list.
 * Every read is a blocking query: given an `index` above 0 it waits (`wait`, 5m by default, 10m at most)
 * until the index of its result, sent back in X-Consul-Index, is past that index.
 * The agent is one node that registered itself and its "consul" service at index 1; nothing fires events.
 */
package stubs.consul;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public class ConsulStandIn implements AutoCloseable {

  private static final long CATALOG_INDEX = 1, DEFAULT_WAIT_MS = 300_000, MAX_WAIT_MS = 600_000;
  private static final String NODE = "stand-in", SERVICE = "consul";

  private final HttpServer server;
  private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "consul-stand-in");
    t.setDaemon(true);
    return t;
  });
  private final TreeMap<String, Entry> kv = new TreeMap<>();
  private long index = CATALOG_INDEX;
  private boolean closed;

  private static class Entry {
    final long createIndex;
    long modifyIndex;
    byte[] value;

    Entry(long createIndex) {
      this.createIndex = createIndex;
    }
  }

  private static class Result {
    final String json; // null: 404
    final long index;

    Result(String json, long index) {
      this.json = json;
      this.index = index;
    }
  }

  /** Listens on loopback at the port, or at a free one for 0 (see {@link #getPort()}). */
  public ConsulStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(threads);
    server.createContext("/v1/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    synchronized (this) {
      closed = true;
      notifyAll();
    }
    server.stop(0);
    threads.shutdownNow();
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
      Map<String, String> query = new HashMap<>();
      String raw = ex.getRequestURI().getRawQuery();
      for (String p : raw == null ? new String[0] : raw.split("&")) {
        int eq = p.indexOf('=');
        query.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
      }
      byte[] body = ex.getRequestBody().readAllBytes();
      if (path.startsWith("/v1/kv/") && method.equals("PUT")) {
        send(ex, 200, put(decode(path.substring(7)), body), 0);
      } else if (!method.equals("GET")) {
        send(ex, 405, null, 0);
      } else if (path.startsWith("/v1/kv/")) {
        String key = decode(path.substring(7));
        read(ex, query, () -> keys(key, query.containsKey("recurse")));
      } else if (path.equals("/v1/catalog/services")) {
        read(ex, query, () -> new Result("{" + q(SERVICE) + ":[]}", CATALOG_INDEX));
      } else if (path.equals("/v1/catalog/nodes")) {
        read(ex, query, () -> new Result("[" + node() + "]", CATALOG_INDEX));
      } else if (path.startsWith("/v1/health/service/")) {
        boolean ours = decode(path.substring(19)).equals(SERVICE);
        read(ex, query, () -> new Result(!ours ? "[]" : "[{\"Node\":" + node() + ",\"Service\":{\"ID\":" + q(SERVICE)
          + ",\"Service\":" + q(SERVICE) + ",\"Tags\":[],\"Address\":\"\",\"Port\":" + getPort() + "},\"Checks\":[]}]",
          CATALOG_INDEX));
      } else if (path.equals("/v1/event/list")) {
        read(ex, query, () -> new Result("[]", CATALOG_INDEX));
      } else {
        send(ex, 404, null, 0);
      }
    } catch (RuntimeException e) {
      send(ex, 400, null, 0);
    } finally {
      ex.close();
    }
  }

  private synchronized String put(String key, byte[] value) {
    Entry e = kv.computeIfAbsent(key, k -> new Entry(index + 1));
    e.modifyIndex = ++index;
    e.value = value;
    notifyAll();
    return "true";
  }

  /** The key's entry, or with recurse every entry under the prefix; the index is the last change among them. */
  private Result keys(String key, boolean recurse) {
    StringJoiner list = new StringJoiner(",", "[", "]");
    long last = 0;
    for (Map.Entry<String, Entry> me : kv.tailMap(key).entrySet()) {
      if (recurse ? !me.getKey().startsWith(key) : !me.getKey().equals(key)) {
        break;
      }
      Entry e = me.getValue();
      list.add("{\"LockIndex\":0,\"Key\":" + q(me.getKey()) + ",\"Flags\":0,\"Value\":"
        + (e.value.length == 0 ? "null" : q(Base64.getEncoder().encodeToString(e.value)))
        + ",\"CreateIndex\":" + e.createIndex + ",\"ModifyIndex\":" + e.modifyIndex + "}");
      last = Math.max(last, e.modifyIndex);
    }
    return last == 0 ? new Result(null, index) : new Result(list.toString(), last);
  }

  private void read(HttpExchange ex, Map<String, String> query, Supplier<Result> get) throws IOException {
    long min = Long.parseUnsignedLong(query.getOrDefault("index", "0"));
    long deadline = System.currentTimeMillis() + Math.min(millis(query.get("wait")), MAX_WAIT_MS);
    Result r;
    synchronized (this) {
      r = get.get();
      for (long left; min > 0 && r.index <= min && !closed && (left = deadline - System.currentTimeMillis()) > 0; ) {
        try {
          wait(left);
        } catch (InterruptedException e) {
          break;
        }
        r = get.get();
      }
    }
    send(ex, r.json == null ? 404 : 200, r.json, r.index);
  }

  private String node() {
    String a = q(server.getAddress().getAddress().getHostAddress());
    return "{\"Node\":" + q(NODE) + ",\"Address\":" + a + ",\"TaggedAddresses\":{\"lan\":" + a + ",\"wan\":" + a + "}}";
  }

  /** A wait time as Consul takes it: a whole number and a unit (ms, s, m or h). */
  private static long millis(String wait) {
    if (wait == null) {
      return DEFAULT_WAIT_MS;
    }
    int i = wait.length();
    while (i > 0 && !Character.isDigit(wait.charAt(i - 1))) {
      i--;
    }
    long n = Long.parseLong(wait.substring(0, i));
    switch (wait.substring(i)) {
      case "ms": return n;
      case "s": return n * 1000;
      case "m": return n * 60_000;
      case "h": return n * 3_600_000;
      default: throw new IllegalArgumentException("wait " + wait);
    }
  }

  private static void send(HttpExchange ex, int status, String json, long index) throws IOException {
    if (index > 0) {
      ex.getResponseHeaders().set("X-Consul-Index", Long.toUnsignedString(index));
    }
    byte[] b = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    if (b.length > 0) {
      ex.getResponseBody().write(b);
    }
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  private static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    }
    return b.append('"').toString();
  }
}
