package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The event context for an READ event.
 */
@EventName(CdsService.EVENT_READ)
public interface CdsReadEventContext extends EventContext {

	/**
	 * Creates a new instance of this event context.
	 * @param target the target entity name
	 * 
	 * @return the new event context
	 */
	static CdsReadEventContext create(String target) {
		// The READ event name comes from this interface's annotation. The target is the entity
		// name.
		return EventContext.create(CdsReadEventContext.class, target);
	}
	
	@Override
	CdsService getService();

	CqnSelect getCqn();
	
	void setCqn(CqnSelect cqn);
	
	/**
	 * Named parameter values for the select, matching CdsService.run with a Map.
	 */
	Map<String, Object> getCqnNamedValues();
	
	void setCqnNamedValues(Map<String, Object> namedValues);
	
	/*
	 * Can be set by 'on' handler, used as response result
	 */
	Result getResult();
	
	/*
	 * Can be set by 'on' handler, used as response result
	 */
	void setResult(Iterable<? extends Map<String, ?>> rows);

}
