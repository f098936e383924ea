package com.sap.cds.services.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * The context of a request, containing any information of the request and an information store
 * for the request.
 */
public interface RequestContext { // NOSONAR
	
	/**
	 * Checks whether the current thread already has an active request context.
	 * 
	 * @return true if an active request context exists, false otherwise
	 */
	static boolean isActive() { // NOSONAR
		// Both static helpers delegate to the accessor loaded once via Cds4jServiceLoader; the
		// context is bound per thread, so each thread sees its own state.
		return RequestContextAccessor.INSTANCE.isActive();
	}
	
	/**
	 * Gets the current request context from the current thread or creates a new one if the
	 * thread has no active request context.
	 * 
	 * @param runtime the CDS runtime
	 * 
	 * @return an active request context
	 */	
	static RequestContext getCurrent(CdsRuntime runtime) {
		// Creates a new context when the thread has none, so call isActive() first where a new one
		// must not be created.
		return RequestContextAccessor.INSTANCE.getCurrent(runtime);
	}
	
	/**
	 * Returns the {@link CdsModel}.
	 * 
	 * @return the model
	 */
	CdsModel getModel();
	
	/**
	 * Returns the {@link ServiceCatalog}.
	 * 
     * @return the service catalog
	 */
	ServiceCatalog getServiceCatalog();
	
	/**
	 * Returns the {@link ParameterInfo} of this request context.
	 * 
	 * @return the parameter info
	 */
	ParameterInfo getParameterInfo();
	
	/**
	 * Returns the {@link UserInfo} of this request context.
	 * 
	 * @return the user info
	 */
	UserInfo getUserInfo();

	/**
	 * Returns the {@link Messages} of this request context.
	 * @return the messages of this request context
	 */
	Messages getMessages();

}
