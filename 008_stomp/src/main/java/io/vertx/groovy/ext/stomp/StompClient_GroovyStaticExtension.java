package io.vertx.groovy.ext.stomp;

import io.vertx.core.Vertx;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.StompClient;
import io.vertx.ext.stomp.StompClientOptions;

import java.util.Map;

/**
 * Static Groovy extension methods for {@link StompClient}.
 */
public class StompClient_GroovyStaticExtension {

  /**
   * Creates a STOMP client with the given options.
   * @param j_receiver unused receiver of the static extension
   * @param vertx the vert.x instance to use
   * @param options options to configure the STOMP client
   * @return the STOMP client instance.
   */
  public static StompClient create(StompClient j_receiver, Vertx vertx, Map<String, Object> options) {
    // The receiver only selects the static extension and is never read. The options map is rebuilt
    // into StompClientOptions through JSON, and null stays null.
    return (StompClient) ConversionHelper.fromObject(StompClient.create(vertx, options != null ? new StompClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
}
