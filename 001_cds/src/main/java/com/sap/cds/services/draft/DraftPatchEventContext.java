package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code DRAFT_PATCH} event: the update selects the drafts, its entries are the changes.
 */
@EventName(DraftService.EVENT_DRAFT_PATCH)
public interface DraftPatchEventContext extends EventContext {

	static DraftPatchEventContext create(String entityName) {
		return EventContext.create(DraftPatchEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnUpdate getCqn();

	void setCqn(CqnUpdate cqn);

	Iterable<Map<String, Object>> getCqnValueSets();

	void setCqnValueSets(Iterable<Map<String, Object>> valueSets);

	Result getResult();

	/**
	 * Sets the result and completes the event.
	 */
	void setResult(Iterable<? extends Map<String, ?>> result);
}
