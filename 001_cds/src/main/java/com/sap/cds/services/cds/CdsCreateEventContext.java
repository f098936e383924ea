package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The event context for an CREATE event.
 */
@EventName(CdsService.EVENT_CREATE)
public interface CdsCreateEventContext extends EventContext {

	/**
	 * Creates a new instance of this event context.
	 * @param target the target entity name
	 * 
	 * @return the new event context
	 */
	static CdsCreateEventContext create(String target) {
		// The CREATE event name comes from this interface's annotation. The target is the entity
		// name.
		return EventContext.create(CdsCreateEventContext.class, target);
	}
	
	@Override
	CdsService getService();

	CqnInsert getCqn();
	
	/**
	 * Replaces the statement held by this context, so later getCqn calls return the new insert.
	 */
	void setCqn(CqnInsert newCqn);
	
	/*
	 * Can be set by 'on' handler, used as response result
	 */
	Result getResult();

	/*
	 * Can be set by 'on' handler, used as response result
	 */
	void setResult(Iterable<? extends Map<String, ?>> rows);

}
