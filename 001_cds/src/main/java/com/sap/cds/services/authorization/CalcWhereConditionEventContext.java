package com.sap.cds.services.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

/**
 * Asks for the condition that restricts the rows of an entity the current user may access with an
 * event.
 */
@EventName(AuthorizationService.EVENT_CALC_WHERE_CONDITION)
public interface CalcWhereConditionEventContext extends EventContext {

	static CalcWhereConditionEventContext create() {
		return EventContext.create(CalcWhereConditionEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	String getEntityName();

	void setEntityName(String entityName);

	String getEventName();

	void setEventName(String eventName);

	CqnPredicate getResult();

	/**
	 * Sets the condition, null if no row is filtered, and completes the event.
	 */
	void setResult(CqnPredicate result);

}
