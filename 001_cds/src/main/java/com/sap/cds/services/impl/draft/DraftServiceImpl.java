/*
 * Every draft operation funnels into one overload per operation, which does all the work, and the
 * other overloads only reshape their arguments before delegating. Loose key values go through
 * CqnUtils.convertToIndexMap into the map form. A patch that carries data is rewritten into a
 * plain update and then passes through the key-value overload. No field holds state, so each
 * call's inputs and result live only in the context it creates.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.cds.ApplicationServiceImpl;
import com.sap.cds.services.utils.model.CqnUtils;

import java.util.Collections;
import java.util.Map;

/**
 * The application service of a service with draft-enabled entities. Each draft operation emits
 * its event context and returns the result that the handlers set.
 */
public class DraftServiceImpl extends ApplicationServiceImpl implements DraftService {

	/**
	 * The name is passed unchanged to ApplicationServiceImpl, which uses it as the service name;
	 * DraftServiceConfiguration passes the model service's qualified name.
	 */
	public DraftServiceImpl(String name) {
		super(name);
	}

	@Override
	public Result saveDraft(CqnSelect select, Object... keyValues) {
		// Delegates to the map overload, so the save context is built in one place only.
		return saveDraft(select, CqnUtils.convertToIndexMap(keyValues));
	}

	@Override
	public Result saveDraft(CqnSelect select, Map<String, Object> keyValues) {
		// The context is created for the entity the select targets; handlers read the statement
		// and the named values from it, and the result is whatever they put back.
		DraftSaveEventContext context = DraftSaveEventContext.create(getTargetEntity(select));
		context.setCqn(select);
		context.setCqnNamedValues(keyValues);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result prepareDraft(CqnSelect select, String locale, Object... keyValues) {
		return prepareDraft(select, locale, CqnUtils.convertToIndexMap(keyValues));
	}

	@Override
	public Result prepareDraft(CqnSelect select, String locale, Map<String, Object> keyValues) {
		DraftPrepareEventContext context = DraftPrepareEventContext.create(getTargetEntity(select));
		context.setCqn(select);
		context.setCqnNamedValues(keyValues);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result editDraft(CqnSelect select, boolean preserveChanges, Object... keyValues) {
		// preserveChanges is carried unchanged into the map overload.
		return editDraft(select, preserveChanges, CqnUtils.convertToIndexMap(keyValues));
	}

	@Override
	public Result editDraft(CqnSelect select, boolean preserveChanges, Map<String, Object> keyValues) {
		DraftEditEventContext context = DraftEditEventContext.create(getTargetEntity(select));
		context.setCqn(select);
		context.setCqnNamedValues(keyValues);
		// Only the edit event carries this flag; the other draft events get just the statement and
		// the key values.
		context.setPreserveChanges(preserveChanges);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result newDraft(CqnInsert insert) {
		// No key values here: the insert itself carries the new draft's data.
		DraftNewEventContext context = DraftNewEventContext.create(getTargetEntity(insert));
		context.setCqn(insert);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result patchDraft(CqnUpdate update, Object... keyValues) {
		DraftPatchEventContext context = DraftPatchEventContext.create(getTargetEntity(update));
		context.setCqn(update);
		// The key values become a map and then value sets through list. patchDraft with data also
		// ends up here, with an empty varargs array, because its copied update matches this
		// overload.
		context.setCqnValueSets(list(CqnUtils.convertToIndexMap(keyValues)));
		emit(context);
		return context.getResult();
	}

	@Override
	public Result patchDraft(CqnUpdate update, Map<String, Object> data) {
		// A single map becomes a one-element list, so one row and many rows take the same path.
		return patchDraft(update, Collections.singletonList(data));
	}

	@Override
	public Result patchDraft(CqnUpdate update, Iterable<Map<String, Object>> data) {
		// the data replaces the entries of the update, which then only selects the drafts
		return patchDraft(UpdateBuilder.copy(update).entries(data));
	}

	@Override
	public Result cancelDraft(CqnDelete delete, Object... keyValues) {
		return cancelDraft(delete, CqnUtils.convertToIndexMap(keyValues));
	}

	@Override
	public Result cancelDraft(CqnDelete delete, Map<String, Object> keyValues) {
		// A single key map is wrapped by list so that the iterable overload builds the context.
		return cancelDraft(delete, list(keyValues));
	}

	@Override
	public Result cancelDraft(CqnDelete delete, Iterable<Map<String, Object>> keyValues) {
		DraftCancelEventContext context = DraftCancelEventContext.create(getTargetEntity(delete));
		context.setCqn(delete);
		// Unlike patch, cancel passes the caller's iterable through as the value sets.
		context.setCqnValueSets(keyValues);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result gcDrafts() {
		// The GC event has no target entity, so it uses a plain EventContext with a null entity.
		// Its result is read under the key "result", and a value of another type stored there
		// makes the cast throw ClassCastException.
		EventContext context = EventContext.create(EVENT_DRAFT_GC, null);
		emit(context);
		return (Result) context.get("result");
	}

}
