/*
 * A stand-in for a Consul agent, for 006_consul's tests and example (Consul itself can't be had here).
 * An HTTP server on loopback that answers, from in-memory state, just the parts of Consul's v1 HTTP API that
 * the Vert.x Consul client and its watches call: a key or a key prefix (GET /v1/kv/..., recurse), putting a
 * key (PUT /v1/kv/...), registering and deregistering a service (PUT /v1/agent/service/register and
 * .../deregister/<id>), firing an event (PUT /v1/event/fire/<name>), the catalog's services and nodes, a
 * service's health entries (no checks are kept) and the event list (by `name`).
 * Every read is a blocking query: given an `index` above 0 it waits (`wait`, 5m by default, 10m at most)
 * until the index of its result, sent back in X-Consul-Index, is past that index. Each change raises the index.
 * The agent is one node, registered at index 1, with its own "consul" service.
 */
package stubs.consul;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public class ConsulStandIn implements AutoCloseable {

  private static final long CATALOG_INDEX = 1, DEFAULT_WAIT_MS = 300_000, MAX_WAIT_MS = 600_000;
  private static final String NODE = "stand-in", SERVICE = "consul";
  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpServer server;
  private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "consul-stand-in");
    t.setDaemon(true);
    return t;
  });
  private final TreeMap<String, Entry> kv = new TreeMap<>();
  private final TreeMap<String, Map<String, Object>> services = new TreeMap<>(); // by ID, as health entries give them
  private final TreeMap<Long, Map<String, Object>> events = new TreeMap<>(); // by the index each was fired at
  private long index = CATALOG_INDEX, servicesIndex;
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
    register(Map.of("Name", SERVICE, "Port", getPort()));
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
      } else if (path.equals("/v1/agent/service/register") && method.equals("PUT")) {
        register(JSON.readValue(body, Map.class));
        send(ex, 200, null, 0);
      } else if (path.startsWith("/v1/agent/service/deregister/") && method.equals("PUT")) {
        send(ex, deregister(decode(path.substring(29))) ? 200 : 404, null, 0);
      } else if (path.startsWith("/v1/event/fire/") && method.equals("PUT")) {
        send(ex, 200, fire(decode(path.substring(15)), body, query), 0);
      } else if (!method.equals("GET")) {
        send(ex, 405, null, 0);
      } else if (path.startsWith("/v1/kv/")) {
        String key = decode(path.substring(7));
        read(ex, query, () -> keys(key, query.containsKey("recurse")));
      } else if (path.equals("/v1/catalog/services")) {
        read(ex, query, this::catalog);
      } else if (path.equals("/v1/catalog/nodes")) {
        read(ex, query, () -> new Result(json(List.of(node())), CATALOG_INDEX));
      } else if (path.startsWith("/v1/health/service/")) {
        String name = decode(path.substring(19));
        read(ex, query, () -> health(name));
      } else if (path.equals("/v1/event/list")) {
        read(ex, query, () -> events(query.get("name")));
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

  /** Registers (or registers anew) a service from the fields of Consul's register body that health entries give. */
  private synchronized void register(Map<?, ?> in) {
    String name = (String) Objects.requireNonNull(in.get("Name")), id = (String) Objects.requireNonNullElse(in.get("ID"), name);
    Map<String, Object> s = new LinkedHashMap<>();
    s.put("ID", id);
    s.put("Service", name);
    s.put("Tags", (List<?>) Objects.requireNonNullElse(in.get("Tags"), List.of()));
    s.put("Address", (String) Objects.requireNonNullElse(in.get("Address"), ""));
    s.put("Meta", (Map<?, ?>) Objects.requireNonNullElse(in.get("Meta"), Map.of()));
    s.put("Port", (Number) Objects.requireNonNullElse(in.get("Port"), 0));
    services.put(id, s);
    servicesIndex = ++index;
    notifyAll();
  }

  private synchronized boolean deregister(String id) {
    if (services.remove(id) == null) {
      return false;
    }
    servicesIndex = ++index;
    notifyAll();
    return true;
  }

  /** Each service name with the tags of all its instances. */
  private Result catalog() {
    Map<Object, Set<Object>> tags = new TreeMap<>();
    for (Map<String, Object> s : services.values()) {
      tags.computeIfAbsent(s.get("Service"), k -> new LinkedHashSet<>()).addAll((List<?>) s.get("Tags"));
    }
    return new Result(json(tags), servicesIndex);
  }

  private Result health(String name) {
    List<Map<String, Object>> list = new ArrayList<>();
    for (Map<String, Object> s : services.values()) {
      if (s.get("Service").equals(name)) {
        list.add(Map.of("Node", node(), "Service", s, "Checks", List.of()));
      }
    }
    return new Result(json(list), servicesIndex);
  }

  private synchronized String fire(String name, byte[] payload, Map<String, String> query) {
    Map<String, Object> e = new LinkedHashMap<>();
    e.put("ID", UUID.randomUUID().toString());
    e.put("Name", name);
    e.put("Payload", payload.length == 0 ? null : Base64.getEncoder().encodeToString(payload));
    e.put("NodeFilter", query.getOrDefault("node", ""));
    e.put("ServiceFilter", query.getOrDefault("service", ""));
    e.put("TagFilter", query.getOrDefault("tag", ""));
    e.put("Version", 1);
    e.put("LTime", events.size() + 1);
    events.put(++index, e);
    notifyAll();
    return json(e);
  }

  /** The events of that name (all without one); the index is the last one's, or 1 for none, as in Consul. */
  private Result events(String name) {
    List<Map<String, Object>> list = new ArrayList<>();
    long last = 1;
    for (Map.Entry<Long, Map<String, Object>> me : events.entrySet()) {
      if (name == null || name.isEmpty() || name.equals(me.getValue().get("Name"))) {
        list.add(me.getValue());
        last = me.getKey();
      }
    }
    return new Result(json(list), last);
  }

  /** The key's entry, or with recurse every entry under the prefix; the index is the last change among them. */
  private Result keys(String key, boolean recurse) {
    List<Map<String, Object>> list = new ArrayList<>();
    long last = 0;
    for (Map.Entry<String, Entry> me : kv.tailMap(key).entrySet()) {
      if (recurse ? !me.getKey().startsWith(key) : !me.getKey().equals(key)) {
        break;
      }
      Entry e = me.getValue();
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("LockIndex", 0);
      m.put("Key", me.getKey());
      m.put("Flags", 0);
      m.put("Value", e.value.length == 0 ? null : Base64.getEncoder().encodeToString(e.value));
      m.put("CreateIndex", e.createIndex);
      m.put("ModifyIndex", e.modifyIndex);
      list.add(m);
      last = Math.max(last, e.modifyIndex);
    }
    return last == 0 ? new Result(null, index) : new Result(json(list), last);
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

  private Map<String, Object> node() {
    String a = server.getAddress().getAddress().getHostAddress();
    return Map.of("Node", NODE, "Address", a, "TaggedAddresses", Map.of("lan", a, "wan", a));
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

  /** A value as JSON, written by Jackson. */
  private static String json(Object v) {
    try {
      return JSON.writeValueAsString(v);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
