/*
 * Vert.x route handler that loads a classpath resource into a buffer once, in its constructor, and
 * replies to each request with those bytes and a content type guessed from the resource name.
 */
package io.github.caltenor.keycloakmock.impl.handler;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

// Answers every request with one resource file of the module, read once.
public class ResourceFileHandler implements Handler<RoutingContext> {
  private final Buffer content;

  private final String contentType;

  public ResourceFileHandler(String resource) {
    // A leading slash resolves from the classpath root, as with "/keycloak.js"; a read error fails
    // construction rather than a later request.
    try (InputStream resourceStream = ResourceFileHandler.class.getResourceAsStream(resource)) {
      this.content = Buffer.buffer(resourceStream.readAllBytes());
    } catch (IOException e) {
      throw new IllegalStateException("Failed to read " + resource, e);
    }
    // Guessed from the extension, e.g. ".html" gives text/html, which the server test expects.
    this.contentType = URLConnection.guessContentTypeFromName(resource);
  }

  @Override
  public void handle(RoutingContext routingContext) {
    routingContext.response().putHeader("content-type", contentType).end(content);
  }
}
