/*
 * Wraps a failure raised while processing an event, keeping the event context where it happened
 * and, through via(), the contexts it passed through afterwards. Message, localized message, plain
 * message, status and target each come from the nearest cause that supplies a non-null value,
 * skipping nested wrappers of this same type. getMessage also appends the error context's service,
 * event and entity.
 */
package com.sap.cds.services.impl;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.impl.utils.DeveloperModeUtils;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class ContextualizedServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final EventContext errorContext;

	/**
	 * Contexts are appended in call order by via(), and getViaList returns this list itself.
	 */
	private final List<EventContext> viaList = new ArrayList<EventContext>();

	public ContextualizedServiceException(EventContext context, Throwable cause) {
		// No own message is stored; every message accessor below derives its text from the cause
		// chain.
		super(null, cause);
		this.errorContext = context;
	}

	public void via(EventContext context) {
		this.viaList.add(context);
	}

	@Override
	public String getMessage() {

		StringBuilder builder = new StringBuilder();

		String nearestMessage = getNearest(Throwable::getMessage);
		// Example: a wrapper around a wrapper around an IllegalStateException with message "x"
		// yields "x", because nested wrappers are skipped and the first non-null message wins.
		builder.append(nearestMessage == null ? "<no message>" : nearestMessage);

		if (errorContext != null) {
			final Service service = errorContext.getService();
			final String event = errorContext.getEvent();
			final CdsEntity entity = errorContext.getTarget();
			builder.append(" (service '").append(service == null ? "<no service>" : service.getName()).append("', ");
			builder.append("event '").append(event == null ? "<no event>" : event).append("', ");
			builder.append("entity '").append(entity == null ? "<no entity>" : entity.getQualifiedName())
					.append("')");
		}

		// Developer-mode details are appended only when the extended-errors property is enabled,
		// after the context part.
		boolean extendMessage = Properties.getCds().getErrors().isExtended();
		if (extendMessage) {
			DeveloperModeUtils.extendMessage(builder, this);
		}

		return builder.toString();
	}

	@Override
	public String getLocalizedMessage(Locale locale) {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getLocalizedMessage(locale);
			}

			// A cause that is not a ServiceException shows its own text only when stack messages
			// are enabled; otherwise a generic server-error text localized for the locale is
			// returned.
			boolean stackMessages = Properties.getCds().getErrors().getStackMessages().isEnabled();
			if (!stackMessages) {
				return new ErrorStatusException(ErrorStatuses.SERVER_ERROR).getLocalizedMessage(locale);
			}
			return t.getLocalizedMessage();
		});
	}

	@Override
	public String getPlainMessage() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getPlainMessage();
			}
			return t.getMessage();
		});
	}

	@Override
	public ErrorStatus getErrorStatus() {
		ErrorStatus theErrorStatus = getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getErrorStatus();
			}
			return null;
		});

		// Falls back to SERVER_ERROR when no ServiceException in the chain supplies a status.
		return theErrorStatus == null ? ErrorStatuses.SERVER_ERROR : theErrorStatus;
	}

	@Override
	public MessageTarget getMessageTarget() {
		return getNearest(t -> {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getMessageTarget();
			}
			return null;
		});
	}

	public EventContext getErrorContext() {
		return errorContext;
	}

	public List<EventContext> getViaList() {
		return viaList;
	}

	/**
	 * Returns the nearest suitable information for this exception
	 *
	 * @param <T> type of information
	 * @param provider information providing function
	 * @return the first non-null information provided in the exception chain
	 */
	private <T> T getNearest(Function<Throwable, T> provider) {
		// Walks down from the direct cause and stops at the first non-null value or at the end of
		// the chain, so null means nothing provided a value. Wrappers of this type are skipped,
		// but their own causes are still visited.
		T value = null;

		Throwable cause = getCause();
		while (value == null && cause != null) {
			if (!(cause instanceof ContextualizedServiceException)) {
				value = provider.apply(cause);
			}
			cause = cause.getCause();
		}
		return value;
	}
}
