package io.vertx.groovy.ext.consul;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.consul.Watch;

/**
 * Groovy extension methods for {@link Watch}.
 */
public class Watch_GroovyExtension {
  public static Watch<Object> setHandler(Watch<Object> j_receiver, Handler<AsyncResult<Object>> handler) {
    // A null handler is passed through as null instead of being wrapped.
    ConversionHelper.fromObject(j_receiver.setHandler(handler != null ? new Handler<AsyncResult<Object>>() {
      public void handle(AsyncResult<Object> ar) {
        // Successful values are converted for Groovy, while failures pass through unchanged.
        handler.handle(ar.map(event -> ConversionHelper.fromObject(event)));
      }
    } : null));
    // Returns the receiver for chaining.
    return j_receiver;
  }
}
