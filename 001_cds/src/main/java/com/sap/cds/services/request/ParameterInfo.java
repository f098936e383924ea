package com.sap.cds.services.request;

import java.time.Instant;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Holds HTTP-specific parameter information of a request, required for
 * processing of specific, standardized features such as handling of Internal
 * Query Parameters or Localization.
 * 
 */
public interface ParameterInfo {

	/**
	 * Lookup goes through getHeaders(), so overriding that map is enough; with the default empty
	 * map, every header is null.
	 */
	public default String getHeader(String id) {
		return getHeaders().get(id);
	}

	public default Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	/**
	 * Same pattern as getHeader: it reads getQueryParams(), so a missing parameter yields null.
	 */
	public default String getQueryParameter(String queryParameter) {
		return getQueryParams().get(queryParameter);
	}

	public default Map<String, String> getQueryParams() {
		return Collections.emptyMap();
	}

	/**
	 * @deprecated use {@link #getQueryParams()} instead.
	 */
	@Deprecated
	public default Stream<String> getQueryParameters() {
		// Streams only the parameter names; the values are dropped.
		return getQueryParams().keySet().stream();
	}

	/**
	 * Returns the information about the locale of the request.
	 * 
	 * @return the locale
	 */
	public default Locale getLocale() {
		return null;
	}

	/**
	 * Returns the start date, {@code null} by default.
	 */
	public default Instant getValidFrom() {
		return null;
	}

	/**
	 * Returns the end date, {@code null} by default.
	 */
	public default Instant getValidTo() {
		return null;
	}

	/**
	 * Copies the current parameter info into a new one that can be modified.
	 *
	 * @return modifiable parameter info
	 */
	public default ModifiableParameterInfo copy() {
		// Delegates to the factory found by ServiceLoader; create() below passes null instead,
		// with nothing to copy from.
		return ParameterInfoFactory.INSTANCE.create(this);
	}

	/**
	 * Creates a new modifiable parameter info to be used manually within request
	 * context.
	 * 
	 * @return the new parameter info to be changed manually
	 */
	public static ModifiableParameterInfo create() {
		return ParameterInfoFactory.INSTANCE.create(null);
	}

}
