/*
 * Declares the helpers ServiceException delegates to: formatting a raw message template with its
 * arguments, optionally for a locale, and building a message target from a string or from an
 * entity and path.
 */
package com.sap.cds.services;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.services.messages.MessageTarget;

import java.util.Locale;
import java.util.function.Function;

public interface ServiceExceptionUtils {
	
	String getMessage(String plainMessage, Object[] args);
	
	String getLocalizedMessage(String plainMessage, Object[] args, Locale loacale);
	
	public MessageTarget getMessageTarget(String target);
	
	public MessageTarget getMessageTarget(String prefix, String entity, Function<StructuredType<?>, Object> path);
	
	public<E extends StructuredType<E>> MessageTarget getMessageTarget(String prefix, Class<E> entity, Function<E, Object> path);

}
