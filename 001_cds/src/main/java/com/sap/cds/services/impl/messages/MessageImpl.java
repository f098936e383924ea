/*
 * Models one message: a severity, a text resolved once from a key and arguments for a locale, and
 * an optional code, long-text URL and target. Each setter stores its value and returns this same
 * instance, so calls can be chained. Every target overload delegates to MessageTargetImpl.create,
 * and a later target call replaces the earlier one.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.feature.localization.LocalizedMessageProvider;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageTarget;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

public class MessageImpl implements Message {
	private final Message.Severity severity;
	private final String message;
	private String code;
	private String longTextUrl;
	private MessageTarget target;

	/**
	 * The text is looked up only here, so it does not change after construction. A null key or
	 * severity fails at once with a NullPointerException, while the locale and args are passed on
	 * unchecked.
	 */
	public MessageImpl(Severity severity, Locale locale, String messageKey, Object... args) {
		Objects.requireNonNull(messageKey, "messageKey must not be null");
		this.severity = Objects.requireNonNull(severity, "severity must not be null");
		message = LocalizedMessageProvider.INSTANCE.getMessage(messageKey, args, locale);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public MessageTarget getTarget() {
		return target;
	}

	@Override
	public String getLongTextUrl() {
		return longTextUrl;
	}

	@Override
	public Message longTextUrl(String longTextUrl) {
		this.longTextUrl = longTextUrl;
		return this;
	}

	@Override
	public Message code(String code) {
		this.code = code;
		return this;
	}

	@Override
	public Message target(String target) {
		// A plain string target becomes the prefix of the target, with no entity and no path.
		this.target = MessageTargetImpl.create(target);
		return this;
	}

	@Override
	public Message target(String entity, Function<StructuredType<?>, Object> path) {
		// The target ends up null when the path function returns neither a structured type nor an
		// element reference.
		this.target = MessageTargetImpl.create(null, entity, path);
		return this;
	}

	@Override
	public <E extends StructuredType<E>> Message target(Class<E> entity, Function<E, Object> path) {
		this.target = MessageTargetImpl.create(null, entity, path);
		return this;
	}

	@Override
	public Message target(String prefix, String entity, Function<StructuredType<?>, Object> path) {
		this.target = MessageTargetImpl.create(prefix, entity, path);
		return this;
	}

	@Override
	public <E extends StructuredType<E>> Message target(String prefix, Class<E> entity, Function<E, Object> path) {
		this.target = MessageTargetImpl.create(prefix, entity, path);
		return this;
	}
}
