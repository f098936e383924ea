package com.sap.cds.services.handler;

/**
 * Marks a class whose annotated methods are registered as event handlers on the services named by
 * its {@link com.sap.cds.services.handler.annotations.ServiceName}.
 */
public interface EventHandler {

}
