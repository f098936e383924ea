package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.services.cds.ApplicationService;

import java.util.Map;

/**
 * Access to the draft mechanism.
 */
public interface DraftService extends ApplicationService {

	/**
	 * The {@code draftEdit} event.
	 */
	String EVENT_DRAFT_EDIT = "draftEdit";

	/**
	 * The {@code draftPrepare} event.
	 */
	String EVENT_DRAFT_PREPARE = "draftPrepare";

	/**
	 * The {@code draftActivate} event.
	 */
	String EVENT_DRAFT_SAVE = "draftActivate";

	String EVENT_DRAFT_NEW = "DRAFT_NEW";
	String EVENT_DRAFT_PATCH = "DRAFT_PATCH";
	String EVENT_DRAFT_CANCEL = "DRAFT_CANCEL";
	String EVENT_DRAFT_CREATE = "DRAFT_CREATE";
	String EVENT_DRAFT_GC = "DRAFT_GC";

	/**
	 * Saves changes from a draft to the active entity.
	 * It internally leads to an {@link #EVENT_DRAFT_SAVE} event.
	 * @param select
	 * @param keyValues
	 * @return the updated active entity
	 */
	Result saveDraft(CqnSelect select, Object... keyValues);

	/**
	 * Same as the varargs form, but the keys are given as element name to value.
	 */
	Result saveDraft(final CqnSelect select, final Map<String, Object> keyValues);

	/**
	 * <i>Prepares</i> a draft.
	 * 
	 * @param select
	 * @param locale
	 * @param keyValues
	 * @return the drafts
	 * @see #saveDraft(CqnSelect, Object...)
	 */
	Result prepareDraft(CqnSelect select, String locale, Object... keyValues);

	/**
	 * Map-keyed form of prepareDraft; the locale is passed as in the varargs form.
	 */
	Result prepareDraft(final CqnSelect select, final String locale, final Map<String, Object> keyValues);

	/**
	 * <i>Edits</i> or creates a draft of an existing entity.
	 * 
	 * @param select the existing entity to create a draft for
	 * @param keyValues the keys of the entity to create a draft for
	 * @return the inserted draft
	 */
	Result editDraft(CqnSelect select, boolean preserveChanges, Object... keyValues);

	/**
	 * Map-keyed form of editDraft; preserveChanges has the same meaning as in the varargs form.
	 */
	Result editDraft(CqnSelect select, boolean preserveChanges, Map<String, Object> keyValues);

	/**
	 * Creates a new draft.
	 * @param insert values to insert
	 * @return the new draft entity
	 */
	Result newDraft(final CqnInsert insert);

	/**
	 * Patches a single draft identified by its key values.
	 */
	Result patchDraft(CqnUpdate update, Object... keyValues);

	/**
	 * Here the map holds the data to write, not the keys.
	 */
	Result patchDraft(CqnUpdate update, Map<String, Object> data);

	/**
	 * Patch the draft state of an entity with bulk operations.
	 * @param update statement to select the updated draft
	 * @param data data from all changes
	 * @return the updated drafts
	 */
	Result patchDraft(CqnUpdate update, Iterable<Map<String, Object>> data);

	/**
	 * <i>Cancels</i> drafts.
	 * 
	 * @param delete statement that deletes one or more drafts
	 * @param keyValues the key of the draft to cancel
	 * @return the canceled draft(s)
	 */
	Result cancelDraft(CqnDelete delete, Object... keyValues);

	/**
	 * Map-keyed form for cancelling a single draft.
	 */
	Result cancelDraft(CqnDelete delete, Map<String, Object> keyValues);

	/**
	 * Bulk form with one key map per draft to cancel.
	 */
	Result cancelDraft(CqnDelete delete, Iterable<Map<String, Object>> keyValues);

	/**
	 * Removes outdated draft documents.
	 *
	 * @return the result of the garbage collection
	 */
	Result gcDrafts();
	
}
