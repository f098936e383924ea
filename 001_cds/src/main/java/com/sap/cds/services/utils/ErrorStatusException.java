package com.sap.cds.services.utils;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;

import java.util.Locale;
import java.util.Objects;

import org.slf4j.helpers.MessageFormatter;

/**
 * Runtime Exception to be thrown and catched incase of generic error statuses.
 */
public class ErrorStatusException extends ServiceException {
	
	private static final long serialVersionUID = 1L;

	public ErrorStatusException(ErrorStatus errorStatus, Object... args) {
		// The status code, converted to a string, is passed to the superclass as the message key.
		super(errorStatus, String.valueOf(errorStatus.getCode()), args);
	}
	
	@Override
	public String getMessage() {
		return getDefaultErrorStatusDescription();
	}
	
	@Override
	public String getLocalizedMessage(Locale locale) {
		
		String localized = super.getLocalizedMessage(locale);
		// Equality with the plain message is taken to mean that no localized text was found for
		// the key.
		if (Objects.equals(localized, getPlainMessage())) {
			// create from error status defaults
			boolean stackMessages = Properties.getCds().getErrors().getStackMessages().isEnabled();
			// Unless stacked messages are enabled, only ErrorStatuses keep their own text. CDS
			// statuses fall back to their mapped HTTP status, and any other status falls back to
			// SERVER_ERROR.
			if (errorStatus instanceof CdsErrorStatuses && !stackMessages)
				// cds errors statuses (and only cds statuses) have a mapping to http errors
				// for those a generic error would be returned
				return new ErrorStatusException(((CdsErrorStatuses)errorStatus).getHttpError())
						.getLocalizedMessage(locale);
			else if (!(errorStatus instanceof ErrorStatuses) && !stackMessages)
				return new ErrorStatusException(ErrorStatuses.SERVER_ERROR).getLocalizedMessage(locale);

			return getDefaultErrorStatusDescription();
		} else {
			return localized;
		}
	}

	private String getDefaultErrorStatusDescription() {
		return MessageFormatter.arrayFormat(getErrorStatus().getDescription(), args).getMessage();
	}
	
}
