package io.vertx.groovy.ext.stomp;

import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.Frame;
import io.vertx.ext.stomp.StompServerConnection;

import java.util.Map;

/**
 * Represents a client to the STOMP server.
 */
public class StompServerConnection_GroovyExtension {

  /**
   * Writes the given frame on the connection.
   * @param j_receiver the connection
   * @param frame the frame to write
   * @return the current {@link StompServerConnection}
   */
  public static StompServerConnection write(StompServerConnection j_receiver, Map<String, Object> frame) {
    // A null map is written as a null frame. The connection itself is returned so writes can
    // chain.
    ConversionHelper.fromObject(j_receiver.write(frame != null ? new Frame(ConversionHelper.toJsonObject(frame)) : null));
    return j_receiver;
  }
}
