/*
 * Holds one event's name, optional entity name, owning service, completion flag and a free-form
 * parameter map. Model, catalog, user, parameter and message lookups go through the request
 * context resolved from the service's runtime, so they depend on setService having been called.
 * as() turns the instance into a typed view. It builds a dynamic proxy that routes calls this
 * class implements back to it and other accessors to a Struct view over the map, and setResult
 * marks the event completed.
 */
package com.sap.cds.services.impl;

import com.sap.cds.Struct;
import com.sap.cds.feature.util.ClassMethods;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.impl.request.RequestContextImpl;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.impl.utils.NameOnlyCdsEntity;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.ResultUtils;
import com.sap.cds.services.utils.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventContextImpl implements EventContextSPI {

	/**
	 * Method table of this class; the proxy uses it to decide which calls this instance handles
	 * itself.
	 */
	private static final ClassMethods eventContextImplMethods = ClassMethods.create(EventContextImpl.class);

	private final Map<String, Object> map = new HashMap<>();

	private Service service;
	private final String event;

	private final String entityName;

	private CdsEntity target;

	private boolean completed = false;

	public EventContextImpl(String event, String entityName) {
		this.event = event;
		// Empty entity names become null, so getTarget then reports no target.
		this.entityName = StringUtils.isEmpty(entityName) ? null : entityName;
	}

	@Override
	public CdsModel getModel() {
		return getRequestContext().getModel();
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return getRequestContext().getServiceCatalog();
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return getRequestContext().getParameterInfo();
	}

	@Override
	public UserInfo getUserInfo() {
		return getRequestContext().getUserInfo();
	}

	@Override
	public Messages getMessages() {
		return getRequestContext().getMessages();
	}
	
	@Override
	public CdsRuntime getCdsRuntime() {
		ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);
		// Yields null when no ServiceSPI is obtained for the service, and that null is then handed
		// to RequestContext.getCurrent.
		return serviceSPI != null ? serviceSPI.getCdsRuntime() : null;
	}
	
	private RequestContext getRequestContext() {
		return RequestContext.getCurrent(getCdsRuntime());
	}

	@Override
	public ChangeSetContext getChangeSetContext() {
		return ChangeSetContext.getCurrent();
	}

	@Override
	public Service getService() {
		return service;
	}
	
	@Override
	public void setService(Service service) {
		this.service = service;
	}

	@Override
	public String getEvent() {
		return event;
	}

	@Override
	public CdsEntity getTarget() {
		if (entityName == null) {
			return null;
		}

		// The entity is resolved lazily and cached once a request context with a model exists, and
		// an unknown name throws. Until then a fresh name-only entity is returned on each call
		// without caching.
		if (target == null) {
			RequestContext context = RequestContextImpl.getCurrentOrNull(getCdsRuntime());
			if (context != null && context.getModel() != null) {
				target = CdsModelUtils.getEntityOrThrow(context.getModel(), entityName);
			}
		}

		return target != null ? target : new NameOnlyCdsEntity(entityName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends EventContext> T as(Class<T> clazz) {

		// A class this object already implements, such as EventContext itself, needs no proxy.
		if (clazz.isAssignableFrom(getClass())) {
			return (T) this;
		}

		final EventName expectedEventName = clazz.getAnnotation(EventName.class);
		if (expectedEventName == null || StringUtils.isEmpty(expectedEventName.value())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_MISSING_ANNOTATION, clazz.getName());
		}

		// A wildcard annotation accepts any event; otherwise the annotated event must equal this
		// context's event, so DraftCreateEventContext fits only DRAFT_CREATE.
		if (!expectedEventName.value().equals("*") && !event.equals(expectedEventName.value())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_EVENT_MISMATCH, clazz.getName(),
					expectedEventName.value(), event);
		}

		// Accessors that this class does not handle are served by this Struct view over the
		// context's map.
		T mapAccessor = Struct.access(map).as(clazz);
		return (T) Proxy.newProxyInstance(clazz.getClassLoader(),
				new Class[] { clazz, EventContextSPI.class }, (proxy, method, methodArgs) -> {

					Method originalMethod = eventContextImplMethods.lookupMethod(method);
					if (originalMethod != null) {
						// A nested as() for a type the proxy already implements returns the proxy
						// itself, instead of building another proxy.
						if (method.getName().equals("as") && (methodArgs.length == 1)
								&& ((Class<?>) methodArgs[0]).isAssignableFrom(clazz)) {
							return proxy;
						}
						
						return ClassMethods.invoke(originalMethod, EventContextImpl.this, methodArgs);
					}

					if (method.getName().equals("setResult")) {
						Type[] types = method.getGenericParameterTypes();
						// Only a setResult taking exactly an Iterable of maps has its argument
						// converted by ResultUtils before storing; other overloads pass their
						// value through unchanged.
						if (types.length == 1 &&
								types[0].getTypeName().equals("java.lang.Iterable<? extends java.util.Map<java.lang.String, ?>>")) {
							methodArgs[0] = ResultUtils.convert((Iterable<Map<String, Object>>) methodArgs[0]);
						}
					}

					Object obj = ClassMethods.invoke(method, mapAccessor, methodArgs);

					// Any method named setResult, whatever its signature, marks the event
					// completed after the value is stored.
					if (method.getName().equals("setResult")) {
						setCompleted();
					}
					return obj;
				});
	}

	@Override
	public Set<String> keySet() {
		// Callers get a read-only view of the keys and cannot add or remove entries through it.
		return Collections.unmodifiableSet(map.keySet());
	}

	@Override
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public void put(String key, Object value) {
		map.put(key, value);
	}

	@Override
	public void setCompleted() {
		this.completed = true;
	}

	@Override
	public boolean isCompleted() {
		return this.completed;
	}
}
