package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code draftPrepare} event: the select names the drafts to prepare.
 */
@EventName(DraftService.EVENT_DRAFT_PREPARE)
public interface DraftPrepareEventContext extends EventContext {

	static DraftPrepareEventContext create(String entityName) {
		return EventContext.create(DraftPrepareEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnSelect getCqn();

	void setCqn(CqnSelect cqn);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> namedValues);

	Result getResult();

	/**
	 * Sets the result and completes the event.
	 */
	void setResult(Iterable<? extends Map<String, ?>> result);
}
