package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The event context for an DELETE event.
 */
@EventName(CdsService.EVENT_DELETE)
public interface CdsDeleteEventContext extends EventContext {

	/**
	 * Creates a new instance of this event context.
	 * @param target the target entity name
	 * 
	 * @return the new event context
	 */
	static CdsDeleteEventContext create(String target) {
		// The DELETE event name comes from this interface's annotation. The target is the entity
		// name.
		return EventContext.create(CdsDeleteEventContext.class, target);
	}
	
	@Override
	CdsService getService();

	CqnDelete getCqn();

	void setCqn(CqnDelete newCqn);

	/**
	 * Parameter value sets for the statement, matching the Iterable form of CdsService.run for
	 * deletes.
	 */
	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	/*
	 * Can be set by 'on' handler, used as response result
	 */
	Result getResult();

	/*
	 * Can be set by 'on' handler, used as response result
	 */
	void setResult(Iterable<? extends Map<String, ?>> rows);

}
