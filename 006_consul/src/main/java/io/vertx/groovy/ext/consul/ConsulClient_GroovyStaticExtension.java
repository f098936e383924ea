package io.vertx.groovy.ext.consul;

import io.vertx.core.Vertx;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.ConsulClientOptions;

import java.util.Map;

/**
 * Groovy static extension methods for {@link ConsulClient}, taking the client options as a map.
 */
public class ConsulClient_GroovyStaticExtension {
  /**
   * A null options map is passed on as null options; any other map becomes a JsonObject that
   * builds ConsulClientOptions.
   */
  public static ConsulClient create(ConsulClient j_receiver, Vertx vertx, Map<String, Object> options) {
    return (ConsulClient) ConversionHelper.fromObject(ConsulClient.create(vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
}
