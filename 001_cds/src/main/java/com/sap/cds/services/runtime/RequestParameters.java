package com.sap.cds.services.runtime;

import java.util.stream.Stream;

/**
 * Headers and query parameters of a {@link Request}.
 *
 * @deprecated use {@link com.sap.cds.services.request.ParameterInfo} instead
 */
@Deprecated
public interface RequestParameters {

	String getHeader(String name);

	String getQueryParameter(String name);

	/**
	 * @return the names of the query parameters
	 */
	Stream<String> getQueryParameters();

}
