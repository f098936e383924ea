package io.vertx.groovy.ext.stomp;

import io.vertx.core.impl.ConversionHelper;
import io.vertx.ext.stomp.Acknowledgement;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An acknowledgement gathers the {@link io.vertx.ext.stomp.Frame}s being acknowledged, and the
 * {@link io.vertx.ext.stomp.Subscription} to which the frames belong.
 */
public class Acknowledgement_GroovyExtension {

  /**
   * @param j_receiver the acknowledgement
   * @return the subscription associated with this acknowledgment
   */
  public static Map<String, Object> subscription(Acknowledgement j_receiver) {
    // A null subscription stays null; otherwise Groovy gets a map built from its JSON form.
    return j_receiver.subscription()!=null?ConversionHelper.fromJsonObject(j_receiver.subscription().toJson()):null;
  }

  /**
   * @param j_receiver the acknowledgement
   * @return the list of acknowledged frames.
   */
  public static List<Map<String, Object>> frames(Acknowledgement j_receiver) {
    // Null elements stay null in place, so the returned list keeps the size and order of the
    // acknowledged frames.
    return j_receiver.frames()!=null?j_receiver.frames().stream().map(elt -> elt!=null?ConversionHelper.fromJsonObject(elt.toJson()):null).collect(Collectors.toList()):null;
  }
}
