/*
 * Each parameter is a property of one shared ModifiedValues instance, created in the constructor
 * with getters of the previous info as its source. Getters read through the property, and setters
 * write to it and return this for chaining. The header and query parameter maps also take the
 * previous info's single-key getter, so reading one key goes through getMapValue rather than
 * through the whole map. Setting a single key uses modifyMapValue, while replacing a whole map
 * uses modifyValue.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.impl.utils.ModifiedValues;
import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ParameterInfo;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Wraps a ParameterInfo and records changes on top of it, like ModifiableUserInfoImpl does for
 * users.
 */
class ModifiableParameterInfoImpl implements ModifiableParameterInfo {

	/**
	 * All five properties come from this one instance, each under its own name.
	 */
	private final ModifiedValues modifyValues = new ModifiedValues();

	private final ModifiedValues.MapProperty<String, String> headers;
	private final ModifiedValues.MapProperty<String, String> queryParams;
	private final ModifiedValues.Property<Locale> locale;
	private final ModifiedValues.Property<Instant> validFrom;
	private final ModifiedValues.Property<Instant> validTo;

	/**
	 * The previous info is reached only through method references bound here, so it must not be
	 * null; the factory passes an empty info in place of null.
	 */
	ModifiableParameterInfoImpl(@Nonnull final ParameterInfo prevParameterInfo) {
		this.headers = modifyValues.field("headers", prevParameterInfo::getHeaders, prevParameterInfo::getHeader);
		this.queryParams =
				modifyValues.field("queryParams", prevParameterInfo::getQueryParams, prevParameterInfo::getQueryParameter);
		// Scalar properties take only the whole-value getter, since there is no per-key lookup.
		this.locale = modifyValues.field("locale", prevParameterInfo::getLocale);
		this.validFrom = modifyValues.field("validFrom", prevParameterInfo::getValidFrom);
		this.validTo = modifyValues.field("validTo", prevParameterInfo::getValidTo);
	}

	@Override
	public String getHeader(String id) {
		return headers.getMapValue(id);
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers.getValue();
	}

	@Override
	public ModifiableParameterInfo setHeader(String key, String value) {
		headers.modifyMapValue(key, value);
		return this;
	}

	@Override
	public ModifiableParameterInfo setHeaders(Map<String, String> val) {
		headers.modifyValue(val);
		return this;
	}

	@Override
	public String getQueryParameter(String key) {
		return queryParams.getMapValue(key);
	}

	@Override
	public Map<String, String> getQueryParams() {
		return queryParams.getValue();
	}

	@Override
	public ModifiableParameterInfo setQueryParameter(String key, String value) {
		queryParams.modifyMapValue(key, value);
		return this;
	}

	@Override
	public ModifiableParameterInfo setQueryParameters(Map<String, String> val) {
		queryParams.modifyValue(val);
		return this;
	}

	@Override
	public Locale getLocale() {
		return locale.getValue();
	}

	@Override
	public ModifiableParameterInfo setLocale(Locale val) {
		locale.modifyValue(val);
		return this;
	}

	@Override
	public Instant getValidFrom() {
		return validFrom.getValue();
	}

	@Override
	public ModifiableParameterInfo setValidFrom(Instant val) {
		validFrom.modifyValue(val);
		return this;
	}

	@Override
	public Instant getValidTo() {
		return validTo.getValue();
	}

	@Override
	public ModifiableParameterInfo setValidTo(Instant val) {
		validTo.modifyValue(val);
		return this;
	}

}
