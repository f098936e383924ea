package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code draftEdit} event: the select names the active entities that get a draft.
 */
@EventName(DraftService.EVENT_DRAFT_EDIT)
public interface DraftEditEventContext extends EventContext {

	static DraftEditEventContext create(String entityName) {
		return EventContext.create(DraftEditEventContext.class, entityName);
	}

	@Override
	DraftService getService();

	CqnSelect getCqn();

	void setCqn(CqnSelect cqn);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> namedValues);

	/**
	 * Whether an existing draft of the entity is kept, so that editing it again is refused.
	 */
	boolean getPreserveChanges();

	void setPreserveChanges(boolean preserveChanges);

	Result getResult();

	/**
	 * Sets the result and completes the event.
	 */
	void setResult(Iterable<? extends Map<String, ?>> result);
}
