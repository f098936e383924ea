/*
 * Mutable form of ParameterInfo, obtained through ParameterInfo.copy() or ParameterInfo.create();
 * every setter returns a ModifiableParameterInfo, so headers, query parameters, locale and the
 * validity range can be set in one chained expression.
 */
package com.sap.cds.services.request;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

public interface ModifiableParameterInfo extends ParameterInfo {

    public ModifiableParameterInfo setHeader(String key, String value);

    public ModifiableParameterInfo setHeaders(Map<String, String> headers);

    public ModifiableParameterInfo setQueryParameter(String key, String value);

    public ModifiableParameterInfo setQueryParameters(Map<String, String> queryParameters);

    public ModifiableParameterInfo setLocale(Locale locale);

    public ModifiableParameterInfo setValidFrom(Instant validFrom);

    public ModifiableParameterInfo setValidTo(Instant validTo);
}
