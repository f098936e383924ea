package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The event context for an UPDATE event.
 */
@EventName(CdsService.EVENT_UPDATE)
public interface CdsUpdateEventContext extends EventContext {

	/**
	 * Creates a new instance of this event context.
	 * @param target the target entity name
	 * 
	 * @return the new event context
	 */
	static CdsUpdateEventContext create(String target) {
		// The UPDATE event name comes from this interface's annotation. The target is the entity
		// name.
		return EventContext.create(CdsUpdateEventContext.class, target);
	}
	
	@Override
	CdsService getService();
	
	CqnUpdate getCqn();
	
	void setCqn(CqnUpdate newCqn);
	
	/**
	 * Parameter value sets for the statement, matching the Iterable form of CdsService.run for
	 * updates.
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
