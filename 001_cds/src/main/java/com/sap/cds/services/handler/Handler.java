package com.sap.cds.services.handler;

import com.sap.cds.services.EventContext;

/**
 * Processes an event context in one phase of an event.
 */
@FunctionalInterface
public interface Handler {

	void process(EventContext context);

}
