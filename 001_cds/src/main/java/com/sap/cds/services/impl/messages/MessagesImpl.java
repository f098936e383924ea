/*
 * Each severity method builds a message with the locale fixed at construction, appends it to the
 * list and returns it, so callers can still change it afterwards. The stream method reads the list
 * in the order the messages were added.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.Message.Severity;
import com.sap.cds.services.messages.Messages;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Collects the messages of a request in the order they are added, localized with the request's
 * locale.
 */
public class MessagesImpl implements Messages {

	private final Locale locale;
	/**
	 * A copy-on-write list lets a stream go over a snapshot while other threads keep adding,
	 * without a ConcurrentModificationException; each add copies the whole list.
	 */
	private final List<Message> messages = new CopyOnWriteArrayList<>();

	public MessagesImpl(Locale locale) {
		this.locale = locale;
	}

	@Override
	public Message info(String message, Object... args) {
		return add(Severity.INFO, message, args);
	}

	@Override
	public Message success(String message, Object... args) {
		return add(Severity.SUCCESS, message, args);
	}

	@Override
	public Message warn(String message, Object... args) {
		return add(Severity.WARNING, message, args);
	}

	@Override
	public Message error(String message, Object... args) {
		return add(Severity.ERROR, message, args);
	}

	@Override
	public Stream<Message> stream() {
		return messages.stream();
	}

	private Message add(Severity severity, String message, Object... args) {
		// The locale is handed to every message exactly as it was given to the constructor,
		// including null.
		Message msg = new MessageImpl(severity, locale, message, args);
		messages.add(msg);
		return msg;
	}

}
