package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Provides the value of one handler method parameter from the event context.
 */
public interface ArgumentResolver {

	Object resolve(EventContext context);

	/**
	 * Refuses a handler method whose events do not fit the parameter.
	 */
	void verifyOrThrow(HandlerDescriptor descriptor);

	/**
	 * @return the events the parameter stands for, or null or an empty array for no hint
	 */
	default String[] indicateEvents() {
		return null;
	}

	/**
	 * @return the entities the parameter stands for, or null or an empty array for no hint
	 */
	default String[] indicateEntities() {
		return null;
	}

}
