package com.sap.cds.services.impl.utils;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.ContextualizedServiceException;

/**
 * Details for developers, added to error messages when extended errors are enabled.
 */
public class DeveloperModeUtils {

	private DeveloperModeUtils() {
	}

	/**
	 * Appends the event contexts the exception passed through and the chain of its causes.
	 */
	public static void extendMessage(StringBuilder builder, ContextualizedServiceException e) {
		for (EventContext context : e.getViaList()) {
			builder.append("\n\tvia service '").append(context.getService() == null ? "<no service>" : context.getService().getName())
					.append("', event '").append(context.getEvent()).append("', entity '")
					.append(CdsModelUtils.getNameOrEmpty(context.getTarget())).append("'");
		}
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (!(cause instanceof ContextualizedServiceException)) {
				builder.append("\n\tcaused by ").append(cause.getClass().getName()).append(": ").append(cause.getMessage());
			}
		}
	}

}
