package io.vertx.groovy.ext.consul;

import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.consul.WatchResult;

/**
 * Groovy extension methods for {@link WatchResult}, converting the previous and next results
 * to their Groovy representation.
 */
public class WatchResult_GroovyExtension {
  /**
   * Each result passes through ConversionHelper.fromObject, so Groovy callers get converted values
   * rather than the raw Java ones.
   */
  public static Object prevResult(WatchResult<Object> j_receiver) {
    return ConversionHelper.fromObject(j_receiver.prevResult());
  }
  public static Object nextResult(WatchResult<Object> j_receiver) {
    return ConversionHelper.fromObject(j_receiver.nextResult());
  }
}
