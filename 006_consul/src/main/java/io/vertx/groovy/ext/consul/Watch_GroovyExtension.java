package io.vertx.groovy.ext.consul;

import io.vertx.core.Handler;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.consul.Watch;
import io.vertx.ext.consul.WatchResult;

/**
 * Groovy extension methods for {@link Watch}.
 */
public class Watch_GroovyExtension {
  public static Watch<Object> setHandler(Watch<Object> j_receiver, Handler<WatchResult<Object>> handler) {
    // A null handler is passed through as null instead of being wrapped.
    ConversionHelper.fromObject(j_receiver.setHandler(handler != null ? new Handler<WatchResult<Object>>() {
      public void handle(WatchResult<Object> wr) {
        // fromObject hands the WatchResult on unchanged; WatchResult_GroovyExtension converts its values.
        handler.handle(ConversionHelper.fromObject(wr));
      }
    } : null));
    // Returns the receiver for chaining.
    return j_receiver;
  }
}
