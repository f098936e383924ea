package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Stores the return value of a handler method in the event context.
 */
public interface ReturnResolver {

	void resolve(Object returnValue, EventContext context);

	/**
	 * Refuses a handler method whose events do not fit the return type.
	 */
	void verifyOrThrow(HandlerDescriptor descriptor);

}
