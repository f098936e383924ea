package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.RequestContext;

/**
 * Internal view of a request context; close is narrowed to throw no checked exception.
 */
public interface RequestContextSPI extends RequestContext, AutoCloseable {

	int getId();

	boolean isClosed();

	@Override
	void close();

}
