package com.sap.cds.services.impl;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;

import java.util.Set;

/**
 * Hides internal methods from the public API.
 */
public interface EventContextSPI extends EventContext {

	/**
	 * as() adds this interface to every proxy, so internal callers can cast any typed view to it.
	 */
	Set<String> keySet();

	void setService(Service service);

}
