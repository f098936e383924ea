package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code DRAFT_CANCEL} event: the delete selects the drafts to remove.
 */
@EventName(DraftService.EVENT_DRAFT_CANCEL)
public interface DraftCancelEventContext extends EventContext {

	static DraftCancelEventContext create(String entityName) {
		return EventContext.create(DraftCancelEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnDelete getCqn();

	void setCqn(CqnDelete cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	/**
	 * Sets the result and completes the event.
	 */
	void setResult(Iterable<? extends Map<String, ?>> result);
}
