package io.vertx.groovy.ext.stomp;

import io.vertx.core.Vertx;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.BridgeOptions;
import io.vertx.ext.stomp.Destination;

import java.util.Map;

/**
 * A destination is a particular location where frames are sent.
 */
public class Destination_GroovyStaticExtension {

  /**
   * Creates a new bridged destination configured by the given {@link io.vertx.ext.stomp.BridgeOptions}.
   * @param j_receiver unused receiver of the static extension
   * @param vertx the vert.x instance
   * @param options the bridge options
   * @return the created destination
   */
  public static Destination bridge(Destination j_receiver, Vertx vertx, Map<String, Object> options) {
    // The receiver only selects the static extension and is never read. Null options reach bridge
    // as null.
    return (Destination) ConversionHelper.fromObject(Destination.bridge(vertx, options != null ? new BridgeOptions(ConversionHelper.toJsonObject(options)) : null));
  }
}
