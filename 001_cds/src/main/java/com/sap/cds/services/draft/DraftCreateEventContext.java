package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.Map;

/**
 * The {@code DRAFT_CREATE} event.
 */
@EventName(DraftService.EVENT_DRAFT_CREATE)
public interface DraftCreateEventContext extends EventContext {

	static DraftCreateEventContext create(String entityName) {
		return EventContext.create(DraftCreateEventContext.class, entityName);
	}

	/**
	 * Narrows the return type so draft handlers reach the draft operations without casting.
	 */
	@Override
	DraftService getService();

	/**
	 * The {@code CqnInsert} statement of the draft creation.
	 * @return the insert statement
	 */
	CqnInsert getCqn();

	/**
	 * Sets the insert statement of the draft creation.
	 */
	void setCqn(CqnInsert cqn);

	/**
	 * The result of the creation operation.
	 */
	Result getResult();

	/**
	 * Sets the result of the creation operation and completes the event.
	 */
	void setResult(Iterable<? extends Map<String, ?>> result);
}
