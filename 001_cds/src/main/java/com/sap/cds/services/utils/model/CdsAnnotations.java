/*
 * Lists the model annotations the runtime reads, each with a fallback value and one or more
 * alternative annotation names. getOrValue walks the names on a model element; getOrDefault passes
 * the constant's own default as the fallback, and the list variants wrap a single value into a
 * one-element list. A null default means an absent annotation yields null.
 */
package com.sap.cds.services.utils.model;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public enum CdsAnnotations {

	// restriction
	RESTRICT(null, "restrict"),
	REQUIRES(null, "requires"),
	READONLY(false, "readonly"),
	INSERTONLY(false, "insertonly"),
	INSERTABLE(true, "Capabilities.Insertable", "Capabilities.InsertRestrictions.Insertable"),
	UPDATABLE(true, "Capabilities.Updatable", "Capabilities.UpdateRestrictions.Updatable"),
	DELETABLE(true, "Capabilities.Deletable", "Capabilities.DeleteRestrictions.Deletable"),
	AUTOEXPOSED(false, "cds.autoexposed"),
	AUTOEXPOSE(false, "cds.autoexpose"),
	
	// modification
	ON_INSERT(null, "cds.on.insert", "odata.on.insert"),
	ON_UPDATE(null, "cds.on.update", "odata.on.update"),
	MANDATORY(false, "mandatory", "Common.FieldControl.Mandatory", "FieldControl.Mandatory"),
	FIELD_CONTROL_READONLY(false, "Common.FieldControl.ReadOnly", "FieldControl.ReadOnly"),
	COMMON_FIELDCONTROL(null, "Common.FieldControl"),

	// validation
	ASSERT_RANGE(false, "assert.range"),
	ASSERT_FORMAT(false, "assert.format"),

	QUERY_LIMIT_DEFAULT(null, "cds.query.limit.default", "cds.query.limit"),
	QUERY_LIMIT_MAX(null, "cds.query.limit.max"),
	DEFAULT_ORDER(null, "cds.default.order", "odata.default.order"),

	CORE_COMPUTED(false, "Core.Computed"),
	CORE_IMMUTABLE(false, "Core.Immutable"),

	SINGLETON(false, "odata.singleton"),

	DRAFT_ANNOTATION(false, "odata.draft.enabled"),
	DRAFT_PREPARE_ANNOTATION(null, "Common.DraftNode.PreparationAction"),

	ODATA_FOREIGN_KEY_FOR(null, "odata.foreignKey4"),
	PATH(null, "path"),
	IGNORE(false, "cds.ignore"),
	SERVE_IGNORE(false, "cds.serve.ignore"),

	MESSAGING(false, "cds.messaging"),
	MESSAGING_TYPE(null, "cds.messaging.type"),
	MESSAGING_EMIT(null, "cds.messaging.emit"),
	MESSAGING_SKIP(false, "cds.messaging.skip"),
	PERSISTENCE_NAME(null, "cds.persistence.name"),
	ETAG(false, "odata.etag");

	/**
	 * Alternative names checked in order, for example MANDATORY looks at "mandatory", then
	 * Common.FieldControl.Mandatory, then FieldControl.Mandatory.
	 */
	private final String[] names;
	private final Object defaultValue;

	private CdsAnnotations(Object defaultValue, String... names) {
		this.defaultValue = defaultValue;
		this.names = names;
	}

	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(CdsAnnotatable cdsModelElement) {
		return (T) getOrValue(cdsModelElement, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getListOrDefault(CdsAnnotatable cdsModelElement) {
		// With a null default the result is null when no name overrides it.
		return getListOrValue(cdsModelElement, (T) defaultValue);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getListOrValue(CdsAnnotatable cdsModelElement, T value) {
		T annotationValue = getOrValue(cdsModelElement, value);
		if (annotationValue != null) {
			// A scalar value becomes a one-element list, so 'admin' and ['admin'] both give a list
			// holding "admin".
			if (annotationValue instanceof List)
				return (List<T>) annotationValue;
			else
				return Arrays.asList(annotationValue);
		} else
			return null;
	}
	
	public <T> T getOrValue(CdsAnnotatable cdsModelElement, T value) {
		// A name's value is returned only if it differs from the fallback; an equal value moves on
		// to the next name. For INSERTABLE with fallback true, Capabilities.Insertable = true is
		// passed over, and InsertRestrictions.Insertable = false then returns false. An explicit
		// null wins only over a non-null fallback.
		for (String name : names) {
			Optional<CdsAnnotation<T>> annotation = cdsModelElement.findAnnotation(name);
			if (annotation.isPresent()) {
				T annotationValue = annotation.get().getValue();
				if (annotationValue != null && !annotationValue.equals(value))
					return annotationValue;
				else if (annotationValue == null && value != null)
					return annotationValue;
			}
		}
		// Reached when no name is present, or every present value equals the fallback.
		return value;
	}

}
