/*
 * Every getter except getMessages asks the runtime on each call, so the values follow whatever the
 * runtime provides at that moment. The model is looked up by the tenant of the provided user.
 * Messages are created once, lazily, with the locale provided at that time.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.impl.messages.MessagesImpl;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Stands in for a request context while none is open: user, parameters and the user's model come
 * from the runtime's providers.
 */
public class RequestContextHelper implements RequestContext {

	private final CdsRuntime runtime;
	private Messages messages;

	public RequestContextHelper(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public CdsModel getModel() {
		return runtime.getCdsModel(getUserInfo().getTenant());
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return runtime.getServiceCatalog();
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return runtime.getProvidedParameterInfo();
	}

	@Override
	public UserInfo getUserInfo() {
		return runtime.getProvidedUserInfo();
	}

	/**
	 * Synchronized so that concurrent first calls share one MessagesImpl; its locale is read only
	 * once, so later locale changes do not reach it.
	 */
	@Override
	public synchronized Messages getMessages() {
		if (messages == null) {
			messages = new MessagesImpl(getParameterInfo().getLocale());
		}
		return messages;
	}

}
