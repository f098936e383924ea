/*
 * Creates a plain EventContextImpl for an event and entity name; typed views come later through
 * as().
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventContextFactory;

public class EventContextFactoryImpl implements EventContextFactory {

	@Override
	public EventContext create(String event, String entityName) {
		return new EventContextImpl(event, entityName);
	}
}
