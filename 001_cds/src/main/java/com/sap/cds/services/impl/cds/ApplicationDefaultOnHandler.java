/*
 * Gives every application service a fallback for the five CRUD events. Each method forwards the
 * event's statement to the default persistence service and returns that result, passing the
 * parameter values where the event carries them.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.utils.OrderConstants;

/**
 * Runs the statements of the CRUD events on the default persistence service, within the change set
 * of the event. Order 11000 lets custom ON handlers with the default order 0 decide first; the
 * returned result completes the event.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class ApplicationDefaultOnHandler implements EventHandler {

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultRead(CdsReadEventContext context) {
		// The named values fill the named parameters of the select; for example, a select with the
		// parameter id and the values {id=5} reads the row whose id is 5.
		return CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn(), context.getCqnNamedValues());
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultCreate(CdsCreateEventContext context) {
		// Create and upsert carry their data in the insert's own entries, so no value sets are
		// passed.
		return CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn());
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultUpsert(CdsUpsertEventContext context) {
		return CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn());
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultUpdate(CdsUpdateEventContext context) {
		// The value sets supply parameter values for the where clause; with several sets, the
		// statement runs once per set, with one row count for each.
		return CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn(), context.getCqnValueSets());
	}

	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected Result defaultDelete(CdsDeleteEventContext context) {
		return CdsServiceUtils.getDefaultPersistenceService(context).run(context.getCqn(), context.getCqnValueSets());
	}

}
