/*
 * Turns a handler method parameter whose type is an EventContext subtype into an argument by
 * viewing the running event context as that type. Resolvers come from createIfApplicable and are
 * kept in a static concurrent cache keyed by parameter type, so later lookups for the same type
 * reuse one instance. verifyOrThrow checks that the type's EventName annotation agrees with the
 * events the handler is registered for, and indicateEvents reports that annotated name.
 */
package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.impl.handlerregistry.AnnotationDescriptor;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class EventContextArgumentResolver implements ArgumentResolver {

	private static final ConcurrentHashMap<Type, EventContextArgumentResolver> cache = new ConcurrentHashMap<>();

	private final Class<? extends EventContext> eventContextType;

	public static EventContextArgumentResolver createIfApplicable(Class<?> genericType) {
		EventContextArgumentResolver cached;
		// A cache hit skips the assignability check, since only EventContext subtypes are ever put
		// into the cache.
		if ( (cached = cache.get(genericType)) != null) {
			return cached;
		}
		if (EventContext.class.isAssignableFrom(genericType)) {
			return new EventContextArgumentResolver(genericType);
		}
		return null;
	}

	/**
	 * The constructor registers the new instance in the shared cache itself, so callers never add
	 * entries.
	 */
	private EventContextArgumentResolver(Class<?> type) {
		// The unchecked cast holds because createIfApplicable only calls this after checking
		// assignability to EventContext.
		this.eventContextType = (Class<? extends EventContext>) type;
		cache.put(type, this);
	}

	@Override
	public Object resolve(EventContext context) {
		return context.as(eventContextType);
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		EventName eventName = eventContextType.getAnnotation(EventName.class);
		if(eventName == null || StringUtils.isEmpty(eventName.value())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MISSING_ANNOTATION, descriptor.getMethodName(), eventContextType.getName());
		}
		// An EventName of "*" skips the match check, so such a context type fits handlers of any
		// event.
		if(!eventName.value().equals("*")) {
			for (AnnotationDescriptor ad : descriptor.getAnnotations()) {
				String[] events = ad.getEvents();
				if(StringUtils.notEmpty(events) != null) {
					// For example, a handler annotation listing CREATE and UPDATE with a context
					// annotated CREATE fails here, because one context type can stand for only one
					// event.
					if(events.length != 1) {
						throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MULTIPLE_EVENTS, descriptor.getMethodName(), eventContextType.getName());
					}
					// For example, events {"READ"} against a context annotated "CREATE" throws a
					// mismatch that names READ.
					if(!events[0].equals(eventName.value())) {
						throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MISMATCH, descriptor.getMethodName(), eventContextType.getName(), events[0]);
					}
				}
			}
		}
	}

	@Override
	public String[] indicateEvents() {
		// Reads the same annotation that verifyOrThrow requires to be present and non-empty.
		return new String[] {eventContextType.getAnnotation(EventName.class).value()};
	}
}
