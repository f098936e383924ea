package com.sap.cds.services.runtime;

/**
 * User and parameters a request context is opened with.
 *
 * @deprecated use {@link CdsRuntime#requestContext()} instead
 */
@Deprecated
public interface Request {

	/**
	 * @return the user, or null to keep the runtime's default
	 */
	RequestUser getRequestUser();

	/**
	 * @return the parameters, or null to keep the runtime's default
	 */
	RequestParameters getRequestParameters();

}
