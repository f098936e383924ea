/*
 * Takes a handler's return value of type Map<String, ?> or an Iterable of such maps and stores it
 * as the result of the event context. createIfApplicable decides by walking the declared type,
 * through the superclasses and interfaces of non-generic classes, and caches one resolver per type
 * together with whether it is iterable. resolve turns a single map into an iterable and sets it on
 * the view of the context that matches the event, and verifyOrThrow rejects handlers registered
 * for events outside allowedEvents.
 */
package com.sap.cds.services.impl.handlerregistry.resolver;

import com.google.common.collect.Sets;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.impl.handlerregistry.AnnotationDescriptor;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;
import com.sap.cds.services.impl.utils.ReflectionUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.ListUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultReturnResolver implements ReturnResolver {

	private static final Logger logger = LoggerFactory.getLogger(ResultReturnResolver.class);

	/**
	 * These names match the cases in resolve; a handler event missing here fails verification.
	 */
	private static final Set<String> allowedEvents =
		Sets.newHashSet(
			"READ",
			"CREATE",
			"UPDATE",
			"DELETE",
			"UPSERT",
			"draftEdit",
			"draftPrepare",
			"draftActivate",
			"DRAFT_NEW",
			"DRAFT_PATCH",
			"DRAFT_CANCEL",
			"DRAFT_CREATE"
		);

	private static final ConcurrentHashMap<Type, ResultReturnResolver> cache = new ConcurrentHashMap<>();

	private final boolean isIterable;
	private final Type genericType;

	public static  ResultReturnResolver createIfApplicable(Type type) {
		ResultReturnResolver cached;
		// A cache hit returns the resolver built earlier for the same type without walking the
		// type again.
		if ((cached = cache.get(type)) != null) {
			return cached;
		}
		try {
			// Iterable is tested before Map, so a type that passes both checks is treated as
			// iterable.
			if (isApplicableIterableType(type)) {
				return new ResultReturnResolver(true, type);
			}
			if (isApplicableMapType(type)) {
				return new ResultReturnResolver(false, type);
			}
		} catch (IllegalArgumentException | ClassNotFoundException e) {
			logger.debug("Could not resolve generic type '{}'", type.getTypeName(), e);
		}
		return null;
	}

	private static boolean isApplicableIterableType(Type iterableType) throws ClassNotFoundException{
		// For an interface, getSuperclass returns null, which differs from Object.class, so the
		// recursion is called with a null generic superclass and stops here with false.
		if (iterableType == null) {
			return false;
		}

		// For example, List<Map<String, Object>> passes: the raw List is Iterable, it has one type
		// argument, and that argument is a Map keyed by String.
		if (ReflectionUtils.isParameterizedType(iterableType)) {
			ParameterizedType paramIterableType = ReflectionUtils.getParameterizedType(iterableType);
			if (Iterable.class.isAssignableFrom(ReflectionUtils.getClassForType(paramIterableType.getRawType())) && paramIterableType
				.getActualTypeArguments().length == 1 && isApplicableMapType(paramIterableType.getActualTypeArguments()[0])) {
				return true;
			}
		} else {
			// A non-generic class such as one extending ArrayList<Map<String, Object>> carries its
			// element type only in its supertypes, so those are searched recursively.
			Class<?> iterableExtender = ReflectionUtils.getClassForType(iterableType);

			if (Iterable.class.isAssignableFrom(iterableExtender)) {
				boolean applicableIterable = false;

				// When a class extends Object directly, only its interfaces can supply the element
				// type.
				if (iterableExtender.getSuperclass() != Object.class) {
					// check if superclass is an applicable Iterable
					applicableIterable = isApplicableIterableType(iterableExtender.getGenericSuperclass());
				}
				if (!applicableIterable) {
					// check if interfaces are an applicable Iterable
					for (Type genericInterface : iterableExtender.getGenericInterfaces()) {
						// The search stops at the first interface that qualifies; if none does,
						// the last result, false, is returned.
						applicableIterable = isApplicableIterableType(genericInterface);
						if (applicableIterable) {
							return applicableIterable;
						}
					}
				}
				return applicableIterable;
			}
		}
		return false;
	}

	private static boolean isApplicableMapType(Type mapType) throws ClassNotFoundException {
		if (mapType == null) {
			return false;
		}
		if (ReflectionUtils.isParameterizedType(mapType)){
			ParameterizedType paramMapType = ReflectionUtils.getParameterizedType(mapType);
			// Only the key type is checked, and the value type is free: Map<String, Integer>
			// qualifies, Map<Integer, String> does not.
			if ( 	Map.class.isAssignableFrom(ReflectionUtils.getClassForType(paramMapType.getRawType())) &&
				paramMapType.getActualTypeArguments().length == 2	) {
				Type stringClazzType = paramMapType.getActualTypeArguments()[0];
				return String.class.isAssignableFrom(ReflectionUtils.getClassForType(stringClazzType));
			}
		} else {
			// A class such as one extending HashMap<String, Object> is resolved through its
			// generic superclass, the same way as iterables above.
			Class<?> mapExtender = ReflectionUtils.getClassForType(mapType);

			if (Map.class.isAssignableFrom(mapExtender)) {
				boolean applicableMap = false;

				if (mapExtender.getSuperclass() != Object.class) {
					// check if superclass is Map
					applicableMap = isApplicableMapType(mapExtender.getGenericSuperclass());
				}
				if (!applicableMap) {
					// check if interfaces are Map
					for (Type genericInterface : mapExtender.getGenericInterfaces()) {
						applicableMap = isApplicableMapType(genericInterface);
						if (applicableMap) {
							return applicableMap;
						}
					}
				}
				return applicableMap;
			}
		}
		return false;
	}

	/**
	 * The constructor stores itself in the shared cache under the type it was built for.
	 */
	private ResultReturnResolver(boolean isIterable, Type genericType) {
		this.isIterable = isIterable;
		this.genericType  = genericType;
		cache.put(genericType, this);
	}

	@Override
	public void resolve(Object returnValue, EventContext context) {
		Iterable<? extends Map<String, ?>> iterable;
		if(!isIterable) {
			// A single returned map is passed through ListUtils.getList so both kinds of return
			// value reach setResult as an iterable.
			iterable = ListUtils.getList((Map<String, ?>) returnValue);
		} else {
			// The unchecked cast relies on createIfApplicable having accepted the type only as an
			// iterable of String-keyed maps.
			iterable = (Iterable<? extends Map<String, ?>>) returnValue;
		}

		// Each event needs its own context view because setResult is declared on the specific
		// context types.
		switch (context.getEvent()) {
			case "READ":
				context.as(CdsReadEventContext.class).setResult(iterable);
				break;
			case "CREATE":
				context.as(CdsCreateEventContext.class).setResult(iterable);
				break;
			case "UPDATE":
				context.as(CdsUpdateEventContext.class).setResult(iterable);
				break;
			case "DELETE":
				context.as(CdsDeleteEventContext.class).setResult(iterable);
				break;
			case "UPSERT":
				context.as(CdsUpsertEventContext.class).setResult(iterable);
				break;
			case "draftEdit":
				context.as(DraftEditEventContext.class).setResult(iterable);
				break;
			case "draftPrepare":
				context.as(DraftPrepareEventContext.class).setResult(iterable);
				break;
			case "draftActivate":
				context.as(DraftSaveEventContext.class).setResult(iterable);
				break;
			case "DRAFT_NEW":
				context.as(DraftNewEventContext.class).setResult(iterable);
				break;
			case "DRAFT_PATCH":
				context.as(DraftPatchEventContext.class).setResult(iterable);
				break;
			case "DRAFT_CANCEL":
				context.as(DraftCancelEventContext.class).setResult(iterable);
				break;
			case "DRAFT_CREATE":
				context.as(DraftCreateEventContext.class).setResult(iterable);
				break;
			// Events without a case leave the context's result unchanged; verifyOrThrow is what
			// rejects such events for these handlers.
			default:
				break;
		}
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		// The union over all annotations means one event that is not allowed fails the whole
		// handler, even if its other events are valid.
		Set<String> events = new HashSet<>();
		for (AnnotationDescriptor ad : descriptor.getAnnotations()) {
			events.addAll(Arrays.asList(ad.getEvents()));
		}
		for (String event : events) {
			verifyEventOrThrow(event, descriptor);
		}
	}

	private void verifyEventOrThrow(String event, HandlerDescriptor descriptor) {
		if(!allowedEvents.contains(event)) {
			throw new ErrorStatusException(CdsErrorStatuses.RETURN_TYPE_MISMATCH, event, genericType.getTypeName(), descriptor.getMethodName());
		}
	}
}
