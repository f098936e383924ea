/*
 * A stand-in for the XSUAA token endpoint (XSUAA, the sign-in service, can't be had here), for 001_cds's tests.
 * An HTTP server on loopback answering only POST /oauth/token for a client-credentials request: the client
 * authenticates with HTTP Basic auth (client id and secret); the answer is {access_token, token_type, expires_in}
 * with a new random opaque token. Wrong client credentials get 401, another grant type 400, another method 405.
 * A resource server (e.g. a test's sidecar) asks isIssued(token) to check a bearer token.
 */
package stubs.xsuaa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XsuaaStandIn implements AutoCloseable {

  private static final long EXPIRES_IN = 43199;

  private final HttpServer server;
  private final String clientId, clientSecret;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Long> issued = new ConcurrentHashMap<>(); // token -> expiry (ms)

  /** Listens on loopback at a free port; the one client it knows is clientId with clientSecret. */
  public XsuaaStandIn(String clientId, String clientSecret) throws IOException {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/oauth/token", this::token);
    server.start();
  }

  /** The URL of the service, as in the "url" of an xsuaa binding's credentials. */
  public String getUrl() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  /** Whether the token was issued here and has not expired. */
  public boolean isIssued(String token) {
    Long expiry = token == null ? null : issued.get(token);
    return expiry != null && expiry > System.currentTimeMillis();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void token(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        send(exchange, 405, "{\"error\":\"method_not_allowed\"}");
      } else if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"xsuaa\"");
        send(exchange, 401, "{\"error\":\"unauthorized\",\"error_description\":\"Bad credentials\"}");
      } else if (!"client_credentials".equals(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("grant_type"))) {
        send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
      } else {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        issued.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000);
        send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + EXPIRES_IN + "}");
      }
    }
  }

  private boolean authenticated(String authorization) {
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return false;
    }
    try {
      String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      return pair.equals(clientId + ":" + clientSecret);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static Map<String, String> form(String body) {
    Map<String, String> values = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }
}
