/*
 * Carries an optional error status and message target together with a message template and its
 * arguments, and formats the text only when a message is requested, through the loaded
 * ServiceExceptionUtils. Status and target are looked up along the cause chain, so a wrapping
 * exception without its own status reports the nearest inner ServiceException's value. If none is
 * found, the status falls back to SERVER_ERROR.
 */
package com.sap.cds.services;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.services.messages.MessageTarget;

import java.util.Locale;
import java.util.function.Function;

import org.slf4j.helpers.MessageFormatter;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	protected final ErrorStatus errorStatus;
	
	protected MessageTarget messageTarget;
	
	protected final Object[] args;

	/**
	 * Loaded once for the class; all message formatting and message target building in this class
	 * is delegated to it.
	 */
	protected static ServiceExceptionUtils Utils = Cds4jServiceLoader.load(ServiceExceptionUtils.class);
	
    /**
     * By default the error status is SERVER_ERROR
     * 
     * @param e the cause, whose message is used as message of this exception
     */
    public ServiceException(Throwable e) {
        // Casting null selects the three-argument constructor; the cause ends up as the only
        // element of args, where that constructor detects it as trailing throwable and sets it as
        // cause.
        this((ErrorStatus) null, e.getMessage(), e);
    }

    /**
     * By default the error status is SERVER_ERROR
     * 
     * @param message the message
     */
    public ServiceException(String message, Object...args) {
        this(null, message, args);
    }

    public ServiceException(ErrorStatus errorStatus, String message, Object...args) {
        super(message);
        
        // A Throwable as last argument becomes the cause and is dropped from args, e.g. args ("x",
        // ex) are kept as ("x") with ex as cause.
        Throwable throwableCandidate = MessageFormatter.getThrowableCandidate(args);
        if (throwableCandidate != null) {
            super.initCause(throwableCandidate);
            this.args = MessageFormatter.trimmedCopy(args);
        } else {
            this.args = args;
        }
        
        this.errorStatus = errorStatus;
    }

    public ErrorStatus getErrorStatus() {

    	ErrorStatus theErrorStatus = getNearest(e -> e.errorStatus);
    	
		return theErrorStatus == null ? ErrorStatuses.SERVER_ERROR : theErrorStatus;
    }
    
    public MessageTarget getMessageTarget() {
    	return getNearest(e -> e.messageTarget);
    }

    @Override
    public String getMessage() {
        // getPlainMessage returns the unformatted template given to the constructor; Utils fills
        // in args.
        return Utils.getMessage(getPlainMessage(), args);
    }
    
    @Override
    public String getLocalizedMessage() {
        return getLocalizedMessage(null);
    }

    public String getLocalizedMessage(Locale locale) {
        return Utils.getLocalizedMessage(getPlainMessage(), args, locale);
    }
    
    public String getPlainMessage() {
        return super.getMessage();
    }

    private <T> T getNearest(Function<ServiceException, T> provider) {
    	
        T value = provider.apply(this);
        
        Throwable cause = getCause();
        
        // Walks causes until a value is found, skipping links that are not ServiceException, so a
        // ServiceException wrapped in another exception type still contributes.
        while (value == null && cause != null) {
            if (cause instanceof ServiceException) {
                value = provider.apply((ServiceException) cause);
            }
            cause = cause.getCause();
        }
        
        return value;
    }
    
    public ServiceException messageTarget(String target) {
    	// Overwrites any earlier target and returns this, so the call can be chained directly onto
    	// the constructor.
    	messageTarget = Utils.getMessageTarget(target);
    	return this;
    }
    
    public ServiceException messageTarget(String entity, Function<StructuredType<?>, Object> path) {
    	messageTarget = Utils.getMessageTarget(null, entity, path);
    	return this;
    }
    
    public ServiceException messageTarget(String prefix, String entity, Function<StructuredType<?>, Object> path) {
    	messageTarget = Utils.getMessageTarget(prefix, entity, path);
    	return this;
    }
    
    public <E extends StructuredType<E>> ServiceException messageTarget(Class<E> entity, Function<E, Object> path) {
    	messageTarget = Utils.getMessageTarget(null, entity, path);
    	return this;
    }
    
    public <E extends StructuredType<E>> ServiceException messageTarget(String prefix, Class<E> entity, Function<E, Object> path) {
    	messageTarget = Utils.getMessageTarget(prefix, entity, path);
    	return this;
    }

}
