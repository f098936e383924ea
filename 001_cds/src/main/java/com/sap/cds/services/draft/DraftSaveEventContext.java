package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code draftActivate} event: the select names the drafts that become active entities.
 */
@EventName(DraftService.EVENT_DRAFT_SAVE)
public interface DraftSaveEventContext extends EventContext {

	static DraftSaveEventContext create(String entityName) {
		return EventContext.create(DraftSaveEventContext.class, entityName);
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
