/*
 * Adapts both invoke calls of HealthChecks so completion handlers receive Map values converted
 * from JsonObject by ConversionHelper; each method wraps the handler, forwards it, and returns the
 * receiver.
 */
package io.vertx.groovy.ext.healthchecks;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.healthchecks.HealthChecks;

import java.util.Map;

public class HealthChecks_GroovyExtension {
  public static io.vertx.ext.healthchecks.HealthChecks invoke(io.vertx.ext.healthchecks.HealthChecks j_receiver, Handler<Map<String, Object>> checkCompletionHandler) {
    // A null handler stays null instead of being wrapped, so the receiver still sees no callback.
    ConversionHelper.fromObject(j_receiver.invoke(checkCompletionHandler!=null?(event) -> {
      checkCompletionHandler.handle(ConversionHelper.fromJsonObject(event));
    }:null));
    return j_receiver;
  }
  public static io.vertx.ext.healthchecks.HealthChecks invoke(io.vertx.ext.healthchecks.HealthChecks j_receiver, java.lang.String name, Handler<AsyncResult<Map<String, Object>>> checkCompletionHandler) {
    ConversionHelper.fromObject(j_receiver.invoke(name,checkCompletionHandler!=null?new Handler<AsyncResult<JsonObject>>() {
      public void handle(AsyncResult<JsonObject> ar) {
        // ar.map leaves a failed result failed and converts only a successful JsonObject.
        checkCompletionHandler.handle(ar.map(event -> ConversionHelper.fromJsonObject(event)));
      }
    }:null));
    return j_receiver;
  }
}
