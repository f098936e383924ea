package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code DRAFT_NEW} event: a new draft from the entries of an insert.
 */
@EventName(DraftService.EVENT_DRAFT_NEW)
public interface DraftNewEventContext extends EventContext {

	static DraftNewEventContext create(String entityName) {
		return EventContext.create(DraftNewEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnInsert getCqn();

	void setCqn(CqnInsert cqn);

	Result getResult();

	/**
	 * Sets the result and completes the event.
	 */
	void setResult(Iterable<? extends Map<String, ?>> result);
}
