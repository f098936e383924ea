/*
 * Adapts the Watch factory methods for Groovy callers who pass client options as a map. Each
 * method turns the map into ConsulClientOptions by way of a JSON object, calls the matching Watch
 * factory, then passes the result through ConversionHelper.fromObject. The receiver argument is
 * never read; it only binds each method as a static extension of Watch.
 */
package io.vertx.groovy.ext.consul;

import io.vertx.core.Vertx;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.consul.ConsulClientOptions;
import io.vertx.ext.consul.EventList;
import io.vertx.ext.consul.KeyValue;
import io.vertx.ext.consul.KeyValueList;
import io.vertx.ext.consul.NodeList;
import io.vertx.ext.consul.ServiceEntryList;
import io.vertx.ext.consul.ServiceList;
import io.vertx.ext.consul.Watch;

import java.util.Map;

/**
 * Groovy static extension methods for {@link Watch}, taking the client options as a map.
 */
public class Watch_GroovyStaticExtension {
  public static Watch<KeyValue> key(Watch<Object> j_receiver, String key, Vertx vertx, Map<String, Object> options) {
    // A null options map is handed on as null rather than as empty options; the raw Watch cast
    // lets the converted Object satisfy the typed return.
    return (Watch) ConversionHelper.fromObject(Watch.key(key, vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
  public static Watch<KeyValueList> keyPrefix(Watch<Object> j_receiver, String keyPrefix, Vertx vertx, Map<String, Object> options) {
    return (Watch) ConversionHelper.fromObject(Watch.keyPrefix(keyPrefix, vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
  /**
   * Unlike key, keyPrefix, service and events, this factory and nodes take no name or prefix
   * argument, only vertx and the options.
   */
  public static Watch<ServiceList> services(Watch<Object> j_receiver, Vertx vertx, Map<String, Object> options) {
    return (Watch) ConversionHelper.fromObject(Watch.services(vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
  public static Watch<ServiceEntryList> service(Watch<Object> j_receiver, String service, Vertx vertx, Map<String, Object> options) {
    return (Watch) ConversionHelper.fromObject(Watch.service(service, vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
  public static Watch<EventList> events(Watch<Object> j_receiver, String event, Vertx vertx, Map<String, Object> options) {
    return (Watch) ConversionHelper.fromObject(Watch.events(event, vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
  public static Watch<NodeList> nodes(Watch<Object> j_receiver, Vertx vertx, Map<String, Object> options) {
    return (Watch) ConversionHelper.fromObject(Watch.nodes(vertx, options != null ? new ConsulClientOptions(ConversionHelper.toJsonObject(options)) : null));
  }
}
