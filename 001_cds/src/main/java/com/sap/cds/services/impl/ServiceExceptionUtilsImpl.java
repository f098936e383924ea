/*
 * Turns exception message templates and their arguments into text and builds message targets,
 * handing each call to one helper. Plain text goes to the SLF4J formatter, localized text to the
 * localized message provider, and targets to MessageTargetImpl.
 */
package com.sap.cds.services.impl;

import com.sap.cds.feature.localization.LocalizedMessageProvider;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.services.ServiceExceptionUtils;
import com.sap.cds.services.impl.messages.MessageTargetImpl;
import com.sap.cds.services.messages.MessageTarget;

import java.util.Locale;
import java.util.function.Function;

import org.slf4j.helpers.MessageFormatter;

/**
 * Formats messages SLF4J style; localized messages take the message as key, like request messages
 * do.
 */
public class ServiceExceptionUtilsImpl implements ServiceExceptionUtils {

	@Override
	public String getMessage(String plainMessage, Object[] args) {
		// Each {} placeholder takes the next argument in order; for example, "Entity {} not found"
		// with the argument Books gives "Entity Books not found".
		return MessageFormatter.arrayFormat(plainMessage, args).getMessage();
	}

	@Override
	public String getLocalizedMessage(String plainMessage, Object[] args, Locale locale) {
		return LocalizedMessageProvider.INSTANCE.getMessage(plainMessage, args, locale);
	}

	@Override
	public MessageTarget getMessageTarget(String target) {
		return MessageTargetImpl.create(target);
	}

	/**
	 * The path function picks an element of the untyped entity, and the prefix comes before that
	 * path in the target.
	 */
	@Override
	public MessageTarget getMessageTarget(String prefix, String entity, Function<StructuredType<?>, Object> path) {
		return MessageTargetImpl.create(prefix, entity, path);
	}

	/**
	 * In the typed variant, the entity class fixes the type that the path function receives.
	 */
	@Override
	public <E extends StructuredType<E>> MessageTarget getMessageTarget(String prefix, Class<E> entity,
			Function<E, Object> path) {
		return MessageTargetImpl.create(prefix, entity, path);
	}

}
