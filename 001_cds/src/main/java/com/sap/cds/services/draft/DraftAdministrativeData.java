/*
 * Typed view of one administrative-data entry of a draft document: each getter and setter pair
 * reads or writes one key of the underlying CdsData map, and the string constants hold those keys.
 * Queries that select, match or update administrative data name elements through the same
 * constants.
 */
package com.sap.cds.services.draft;

import com.sap.cds.CdsData;
import com.sap.cds.ql.CdsName;

import java.time.Instant;

/**
 * The administrative data of a draft document, an entry of {@code DRAFT.DraftAdministrativeData}.
 */
public interface DraftAdministrativeData extends CdsData {

	String DRAFT_UUID = "DraftUUID";
	String CREATION_DATE_TIME = "CreationDateTime";
	String CREATED_BY_USER = "CreatedByUser";
	String DRAFT_IS_CREATED_BY_ME = "DraftIsCreatedByMe";
	String LAST_CHANGE_DATE_TIME = "LastChangeDateTime";
	String LAST_CHANGED_BY_USER = "LastChangedByUser";
	String IN_PROCESS_BY_USER = "InProcessByUser";
	String DRAFT_IS_PROCESSED_BY_ME = "DraftIsProcessedByMe";

	@CdsName(DRAFT_UUID)
	String getDraftUUID();

	@CdsName(DRAFT_UUID)
	void setDraftUUID(String draftUUID);

	/**
	 * Times are Instants; the draft handler truncates them to milliseconds before writing.
	 */
	@CdsName(CREATION_DATE_TIME)
	Instant getCreationDateTime();

	@CdsName(CREATION_DATE_TIME)
	void setCreationDateTime(Instant creationDateTime);

	@CdsName(CREATED_BY_USER)
	String getCreatedByUser();

	@CdsName(CREATED_BY_USER)
	void setCreatedByUser(String createdByUser);

	/**
	 * The flags are Boolean rather than boolean, so an entry that lacks the element reads as null
	 * rather than false.
	 */
	@CdsName(DRAFT_IS_CREATED_BY_ME)
	Boolean getDraftIsCreatedByMe();

	@CdsName(DRAFT_IS_CREATED_BY_ME)
	void setDraftIsCreatedByMe(Boolean draftIsCreatedByMe);

	@CdsName(LAST_CHANGE_DATE_TIME)
	Instant getLastChangeDateTime();

	@CdsName(LAST_CHANGE_DATE_TIME)
	void setLastChangeDateTime(Instant lastChangeDateTime);

	@CdsName(LAST_CHANGED_BY_USER)
	String getLastChangedByUser();

	@CdsName(LAST_CHANGED_BY_USER)
	void setLastChangedByUser(String lastChangedByUser);

	/**
	 * The user who holds the draft; read through a draft service it is empty once the lock has
	 * timed out.
	 */
	@CdsName(IN_PROCESS_BY_USER)
	String getInProcessByUser();

	@CdsName(IN_PROCESS_BY_USER)
	void setInProcessByUser(String inProcessByUser);

	@CdsName(DRAFT_IS_PROCESSED_BY_ME)
	Boolean getDraftIsProcessedByMe();

	@CdsName(DRAFT_IS_PROCESSED_BY_ME)
	void setDraftIsProcessedByMe(Boolean draftIsProcessedByMe);
}
