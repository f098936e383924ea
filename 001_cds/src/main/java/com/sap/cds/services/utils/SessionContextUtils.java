package com.sap.cds.services.utils;

import com.sap.cds.SessionContext;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.request.ParameterInfo;

/**
 * Utilities for the data store's SessionContext
 */
public class SessionContextUtils {

	private SessionContextUtils() {
	}

	/**
	 * Takes the locale and the validity range from the parameters and the user name as user id.
	 */
	public static SessionContext toSessionContext(EventContext context) {
		ParameterInfo parameters = context.getParameterInfo();
		return SessionContext.create()
				.locale(parameters.getLocale())
				.validFrom(parameters.getValidFrom())
				.validTo(parameters.getValidTo())
				.userId(context.getUserInfo().getName())
				.build();
	}

}
