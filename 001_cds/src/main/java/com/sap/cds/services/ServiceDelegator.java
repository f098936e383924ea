/*
 * Lets a subclass act as a Service by forwarding every Service call to an inner service built by
 * ServiceFactory, with the subclass instance passed in as that service's second argument.
 */
package com.sap.cds.services;

import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.handler.Handler;

public abstract class ServiceDelegator implements Service {

	private final Service service;
	
	protected ServiceDelegator(String name) {
		// Passes this before the subclass constructor body and field initializers have run, so the
		// subclass is not yet fully set up at this point.
		service = ServiceFactory.INSTANCE.create(name, this);
	}

    @Override
    public void before(EventPredicate matcher, Handler handler) {
    	service.before(matcher, handler);
    }

    @Override
    public void on(EventPredicate matcher, Handler handler) {
    	service.on(matcher, handler);
    }

    @Override
    public void after(EventPredicate matcher, Handler handler) {
    	service.after(matcher, handler);
    }

    @Override
    public void emit(EventContext eventContext) {
    	service.emit(eventContext);
    }
    
    @Override
	public String getName() {
		return service.getName();
	}
    
    public Service getDelegatedService() {
    	return service;
    }
    
    
}
