package io.vertx.groovy.ext.stomp;

import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.Destination;
import io.vertx.ext.stomp.Frame;
import io.vertx.ext.stomp.StompServerConnection;

import java.util.Map;

/**
 * A destination is a particular location where frames are sent.
 */
public class Destination_GroovyExtension {

  /**
   * Dispatches the given frame to the subscribed subscribers.
   * @param j_receiver the destination
   * @param conn the connection having sent the frame to the destination
   * @param frame the frame
   * @return this destination
   */
  public static Destination dispatch(Destination j_receiver, StompServerConnection conn, Map<String, Object> frame) {
    // The Groovy map is rebuilt into a Frame through its JSON form, and a null map is passed on as
    // null. The receiver itself is returned so Groovy calls can chain.
    ConversionHelper.fromObject(j_receiver.dispatch(conn, frame != null ? new Frame(ConversionHelper.toJsonObject(frame)) : null));
    return j_receiver;
  }

  /**
   * Creates a subscription to this destination.
   * @param j_receiver the destination
   * @param conn the connection having sent the SUBSCRIBE frame
   * @param frame the frame
   * @return this destination
   */
  public static Destination subscribe(Destination j_receiver, StompServerConnection conn, Map<String, Object> frame) {
    // Same conversion as dispatch. The receiver is returned for chaining, whatever subscribe
    // itself returns.
    ConversionHelper.fromObject(j_receiver.subscribe(conn, frame != null ? new Frame(ConversionHelper.toJsonObject(frame)) : null));
    return j_receiver;
  }

  /**
   * Removes an existing subscription.
   * @param j_receiver the destination
   * @param conn the connection having sent the UNSUBSCRIBE frame
   * @param frame the frame
   * @return {@code true} if the unsubscription occurred with no error,
   * {@code false} if the subscription did not exist.
   */
  public static boolean unsubscribe(Destination j_receiver, StompServerConnection conn, Map<String, Object> frame) {
    // A null map reaches unsubscribe as a null frame, and the boolean result is returned
    // unchanged.
    return j_receiver.unsubscribe(conn, frame != null ? new Frame(ConversionHelper.toJsonObject(frame)) : null);
  }

  /**
   * Accepts an acknowledgement for the server connection.
   * @param j_receiver the destination
   * @param conn the connection
   * @param frame the ACK frame
   * @return {@code true} if the ack was correctly accepted, {@code false} otherwise.
   */
  public static boolean ack(Destination j_receiver, StompServerConnection conn, Map<String, Object> frame) {
    // As with unsubscribe, the Java result goes straight back to the caller.
    return j_receiver.ack(conn, frame != null ? new Frame(ConversionHelper.toJsonObject(frame)) : null);
  }

  /**
   * Accepts a negative-acknowledgement for the server connection.
   * @param j_receiver the destination
   * @param conn the connection
   * @param frame the NACK frame
   * @return {@code true} if the nack was correctly accepted, {@code false} otherwise.
   */
  public static boolean nack(Destination j_receiver, StompServerConnection conn, Map<String, Object> frame) {
    // A null map reaches nack as a null frame.
    return j_receiver.nack(conn, frame != null ? new Frame(ConversionHelper.toJsonObject(frame)) : null);
  }
}
