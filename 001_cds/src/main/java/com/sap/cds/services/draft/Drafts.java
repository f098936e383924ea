/*
 * Typed accessor view over a draft document's data that binds each getter and setter to a fixed
 * element name through @CdsName, so both members of a pair read and write the same key.
 */
package com.sap.cds.services.draft;

import com.sap.cds.CdsData;
import com.sap.cds.ql.CdsName;

import java.util.Map;

/**
 * Common view on a draft document with all draft related fields and associations.
 */
public interface Drafts extends CdsData {

	/**
	 * These names are shared by the annotations below, so renaming one changes the key that both
	 * its getter and its setter address.
	 */
	String IS_ACTIVE_ENTITY = "IsActiveEntity";
	String HAS_ACTIVE_ENTITY = "HasActiveEntity";
	String HAS_DRAFT_ENTITY = "HasDraftEntity";
	String DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID = "DraftAdministrativeData_DraftUUID";
	String DRAFT_ADMINISTRATIVE_DATA = "DraftAdministrativeData";
	String SIBLING_ENTITY = "SiblingEntity";

	@CdsName(IS_ACTIVE_ENTITY)
	Boolean getIsActiveEntity();

	@CdsName(IS_ACTIVE_ENTITY)
	void setIsActiveEntity(Boolean isActiveEntity);

	@CdsName(HAS_ACTIVE_ENTITY)
	Boolean getHasActiveEntity();

	@CdsName(HAS_ACTIVE_ENTITY)
	void setHasActiveEntity(Boolean hasActiveEntity);

	@CdsName(HAS_DRAFT_ENTITY)
	Boolean getHasDraftEntity();

	@CdsName(HAS_DRAFT_ENTITY)
	void setHasDraftEntity(Boolean hasDraftEntity);

	/**
	 * The sibling entity is exposed only as an untyped map, not as a typed view.
	 */
	@CdsName(SIBLING_ENTITY)
	Map<String, ?> getSiblingEntity();

	@CdsName(SIBLING_ENTITY)
	void setSiblingEntity(Map<String, ?> siblingEntity);

	@CdsName(DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID)
	String getDraftAdministrativeDataDraftUuid();
	
	@CdsName(DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID)
	void setDraftAdministrativeDataDraftUuid(String draftAdministrativeDataDraftUuid);

	/**
	 * Optional association to draft administration.
	 * @return the administrative data
	 */
	@CdsName(DRAFT_ADMINISTRATIVE_DATA)
	DraftAdministrativeData getDraftAdministrativeData();

	/**
	 * The setter accepts a plain map while the getter is typed as DraftAdministrativeData; both
	 * address the same DraftAdministrativeData element.
	 */
	@CdsName(DRAFT_ADMINISTRATIVE_DATA)
	void setDraftAdministrativeData(Map<String, ?> draftAdministrativeData);
}
