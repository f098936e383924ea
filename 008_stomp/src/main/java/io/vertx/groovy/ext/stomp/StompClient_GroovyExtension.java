package io.vertx.groovy.ext.stomp;

import io.vertx.core.Handler;
import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.Frame;
import io.vertx.ext.stomp.StompClient;

import java.util.Map;

/**
 * Groovy extension methods for {@link StompClient}.
 */
public class StompClient_GroovyExtension {

  /**
   * Sets a handler called each time a frame has been received.
   * @param j_receiver the client
   * @param handler the handler called with the received frame.
   * @return the current {@link StompClient}
   */
  public static StompClient receivedFrameHandler(StompClient j_receiver, Handler<Map<String, Object>> handler) {
    // The Groovy handler is wrapped so that each received Frame is turned into a map from its JSON
    // form on every call. A null handler is forwarded as null rather than wrapped.
    ConversionHelper.fromObject(j_receiver.receivedFrameHandler(handler != null ? new Handler<Frame>() {
      public void handle(Frame event) {
        handler.handle(event != null ? ConversionHelper.fromJsonObject(event.toJson()) : null);
      }
    } : null));
    // The receiver is returned so Groovy calls can chain.
    return j_receiver;
  }

  /**
   * Sets a handler to intercept the {@code writing} frames.
   * @param j_receiver the client
   * @param handler the handler.
   * @return the current {@link StompClient}
   */
  public static StompClient writingFrameHandler(StompClient j_receiver, Handler<Map<String, Object>> handler) {
    // This uses the same wrapping as for received frames, applied to frames being written.
    ConversionHelper.fromObject(j_receiver.writingFrameHandler(handler != null ? new Handler<Frame>() {
      public void handle(Frame event) {
        handler.handle(event != null ? ConversionHelper.fromJsonObject(event.toJson()) : null);
      }
    } : null));
    return j_receiver;
  }

  /**
   * Sets a handler to intercept the {@code error} frame sent by the server.
   * @param j_receiver the client
   * @param handler the handler.
   * @return the current {@link StompClient}
   */
  public static StompClient errorFrameHandler(StompClient j_receiver, Handler<Map<String, Object>> handler) {
    // Same wrapping as above; a null error frame reaches the handler as null.
    ConversionHelper.fromObject(j_receiver.errorFrameHandler(handler != null ? new Handler<Frame>() {
      public void handle(Frame event) {
        handler.handle(event != null ? ConversionHelper.fromJsonObject(event.toJson()) : null);
      }
    } : null));
    return j_receiver;
  }

  /**
   * @param j_receiver the client
   * @return the configuration options
   */
  public static Map<String, Object> options(StompClient j_receiver) {
    // A null options object stays null rather than becoming an empty map.
    return j_receiver.options()!=null?ConversionHelper.fromJsonObject(j_receiver.options().toJson()):null;
  }
}
