/*
 * Exposes a servlet request's headers, query parameters, locale and temporal range through the
 * ParameterInfo interface. A header sent several times is joined with commas. A query parameter
 * gives its first value from getQueryParameter, and all its values joined with commas from
 * getQueryParams. The locale and the valid-from/valid-to pair are computed on first use and cached
 * in fields, with no locking around that lazy setup.
 */
package com.sap.cds.services.utils.runtime;

import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.TemporalRangeUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class HttpParameterInfo implements ParameterInfo {

	/**
	 * The wrapped request; every getter reads it again on each call, except for the cached fields
	 * below.
	 */
	private HttpServletRequest httpRequest;
	private Locale locale;

	/**
	 * Both are filled together by initTemporalRange; if the utility yields null for one of them,
	 * its getter recomputes the pair on every call.
	 */
	private Instant validFrom;
	private Instant validTo;

	private HttpParameterInfo(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	/**
	 * Returns an instance of ParameterInfo from the given
	 * httpServletRequest.
	 *
	 * @param httpRequest the httpRequest
	 * @return the ParameterInfo
	 */
	public static ParameterInfo fromRequest(HttpServletRequest httpRequest) {
		return new HttpParameterInfo(httpRequest);
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> result = new HashMap<>();

		Enumeration<String> headerKeys = httpRequest.getHeaderNames();
		// The servlet API lets a container return null when header access is not allowed; an empty
		// map is returned then.
		if (headerKeys == null) {
			return result;
		}

		while (headerKeys.hasMoreElements()) {
			String headerKey = headerKeys.nextElement();
			// Each name goes through getHeader so repeated headers are merged, e.g. two "Accept"
			// headers "a" and "b" give "a,b".
			result.put(headerKey, getHeader(headerKey));
		}
		return result;
	}

	@Override
	public String getHeader(String id) {
		Enumeration<String> headerValues = httpRequest.getHeaders(id);

		// Returns null both for an absent header and when the container returns null.
		if (headerValues == null || !headerValues.hasMoreElements()) {
			return null;
		}

		return Collections.list(headerValues).stream().collect(Collectors.joining(","));
	}

	@Override
	public String getQueryParameter(String key) {
		String[] values = httpRequest.getParameterMap().get(key);
		// Only the first value is kept: "?x=1&x=2" gives "1", and a missing key gives null.
		if (values == null || values.length < 1) {
			return null;
		}
		return values[0];
	}

	@Override
	public Stream<String> getQueryParameters() {
		return httpRequest.getParameterMap().keySet().stream();
	}

	@Override
	public Map<String, String> getQueryParams() {
		Map<String, String[]> parametersMap = httpRequest.getParameterMap();
		Map<String, String> result = new HashMap<>();

		for (Map.Entry<String, String[]> entry : parametersMap.entrySet()) {
			String[] values = entry.getValue();
			// All values are joined, so "?x=1&x=2" maps x to "1,2"; a null array is kept as a null
			// value.
			String valueString = values != null ? Arrays.asList(values).stream().collect(Collectors.joining(",")) : null;
			result.put(entry.getKey(), valueString);
		}

		return result;
	}

	@Override
	public Locale getLocale() {
		if (locale == null) {
			// The three candidates are passed in this order, and LocaleUtils chooses among them;
			// the result is cached even if the request's headers are read again later.
			locale = LocaleUtils.getLocale(getQueryParameter("sap-language"), getHeader("x-sap-request-language"), getHeader("Accept-Language"));
		}
		return locale;
	}

	@Override
	public Instant getValidFrom() {
		if (validFrom == null) {
			initTemporalRange();
		}
		return validFrom;
	}

	@Override
	public Instant getValidTo() {
		if (validTo == null) {
			initTemporalRange();
		}
		return validTo;
	}

	private void initTemporalRange() {
		// Both bounds come from the three query parameters in one call; the returned array is read
		// as from at index 0 and to at index 1.
		Instant[] ranges = TemporalRangeUtils.getTemporalRanges(getQueryParameter("sap-valid-from"), getQueryParameter("sap-valid-to"), getQueryParameter("sap-valid-at"));

		validFrom = ranges[0];
		validTo = ranges[1];
	}
}
