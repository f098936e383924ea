package io.vertx.groovy.ext.stomp;

import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.ServerFrame;

import java.util.Map;

/**
 * A server frame represents a frame received from a connected client.
 */
public class ServerFrame_GroovyExtension {

  /**
   * @param j_receiver the server frame
   * @return the received frame
   */
  public static Map<String, Object> frame(ServerFrame j_receiver) {
    // A null frame stays null; otherwise the frame reaches Groovy as a map built from its JSON
    // form.
    return j_receiver.frame()!=null?ConversionHelper.fromJsonObject(j_receiver.frame().toJson()):null;
  }
}
