package com.sap.cds.services;

import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.handler.Handler;

/**
 * A generic service interface. This representation of a service can be used to register different {@link Handler}
 * for {@link EventPhase event phases}.
 * A service can be used to register {@link Handler} to {@link EventPhase#BEFORE before}, {@link EventPhase#ON on} and
 * {@link EventPhase#AFTER after} particular {@link EventContext event contexts}. All {@link Handler}
 * registered for a particular event will be invoked in that phase each time the event occurs. See {@link Handler} for more
 * details about various {@link Handler} implementations.
 * <p>
 * A service can emit events via the {@link Service#emit(EventContext)} method.
 */
public interface Service {
	
	/**
     * Creates a new service with the specified name.
     *
     * @param name the service name
     * @return the new service
     */
    static Service create(String name) {
    	// Uses the ServiceFactory instance resolved once through Cds4jServiceLoader. Each call
    	// yields a new service for the given name.
    	return ServiceFactory.INSTANCE.create(name);
    }
    
	/**
	 * Registers one or several handlers to be called in the "before" phase.
	 *
	 * @param matcher the event matcher object
	 * @param handler the handlers to be called in the "before" phase of processing
	 */
	void before(EventPredicate matcher, Handler handler);
	
	/**
	 * Registers one or several handlers to be called in the "on" phase.
	 *
	 * @param matcher the event matcher object
	 * @param handler the handlers to be called in the "on" phase of processing
	 */
	void on(EventPredicate matcher, Handler handler);
	
	 /**
     * Registers one or several handlers to be called in the "after" phase.
     *
     * @param matcher the event matcher object
     * @param handler the handlers to be called in the "after" phase of processing
     */
    void after(EventPredicate matcher, Handler handler);
    
    /**
     * Emits an {@link EventContext event context}.
     *
     * @param eventContext the context to emit
     */
    void emit(EventContext eventContext);
    
    /**
     * @return The name of this service
     */
    String getName();

}
