/*
 * Resolves handler parameters typed as a CdsData class, or as a Stream or List of one, into typed
 * rows taken from the event context. createIfApplicable unwraps the collection's element type,
 * builds a resolver and caches it by the parameter's generic type. resolve reads the Result of a
 * completed event, or the CQN entries of a write event that has not completed, and convert shapes
 * that Result into a single object, a list or a stream. verifyOrThrow limits the handler to the
 * CRUD and draft events in allowedEvents, and indicateEntities offers the row class's CdsName.
 */
package com.sap.cds.services.impl.handlerregistry.resolver;

import com.google.common.collect.Sets;
import com.sap.cds.CdsData;
import com.sap.cds.Result;
import com.sap.cds.ql.CdsName;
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
import com.sap.cds.services.utils.ResultUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PojoArgumentResolver implements ArgumentResolver {

	private static final Logger logger = LoggerFactory.getLogger(PojoArgumentResolver.class);

	/**
	 * These are the event names that the switches in resolve handle when the context is completed,
	 * so a change here must be matched there.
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

	private static final ConcurrentHashMap<Type, PojoArgumentResolver> cache = new ConcurrentHashMap<>();

	private final Class<?> pojoClass;
	private final boolean stream;
	private final boolean list;
	private final Type genericType;

	public static PojoArgumentResolver createIfApplicable(Class<?> clazz, Type genericType) {
		PojoArgumentResolver cached;
		// The key is the full generic type, so List<A> and List<B> get separate resolvers while a
		// repeated parameter type reuses one.
		if ( (cached = cache.get(genericType)) != null) {
			return cached;
		}
		try {
			if (isPojoClass(clazz)) {
				// A direct CdsData parameter resolves to a single row, so both collection flags
				// are false.
				return new PojoArgumentResolver(clazz, genericType, false, false);
			} else {
				boolean stream = Stream.class.isAssignableFrom(clazz);
				boolean list = List.class.isAssignableFrom(clazz);
				if (stream || list) {
					// Failures to read the type arguments or load the element class end in the
					// catch below, which logs and returns null.
					ParameterizedType collectionType = ReflectionUtils.getParameterizedType(genericType);
					// For example, List<Book> has exactly one type argument, Book, which becomes
					// pojoClass.
					if (collectionType.getActualTypeArguments().length != 1) {
						return null;
					}
					Class<?> pojoClass = ReflectionUtils.getClassForType(collectionType.getActualTypeArguments()[0]);
					// A Stream or List whose element type is not CdsData falls through and returns
					// null.
					if (isPojoClass(pojoClass)) {
						return new PojoArgumentResolver(pojoClass, genericType, stream, list);
					}
				}
			}
		} catch (IllegalArgumentException | ClassNotFoundException e) {
			logger.debug("Could not resolve generic type '{}'", genericType.getTypeName(), e);
		}
		return null;
	}

	private static boolean isPojoClass(Class<?> pojoClass) throws ClassNotFoundException {
		return CdsData.class.isAssignableFrom(pojoClass);
	}

	private PojoArgumentResolver(Class<?> pojoClass, Type genericType, boolean stream, boolean list) {
		this.pojoClass = pojoClass;
		this.stream = stream;
		this.list = list;
		this.genericType = genericType;
		cache.put(genericType, this);
	}

	@Override
	public Object resolve(EventContext context) {
		// A completed context already carries its Result, so all twelve allowed events can be read
		// from it.
		if(context.isCompleted()) {
			switch (context.getEvent()) {
				case "READ":
					return this.convert(context.as(CdsReadEventContext.class).getResult());
				case "CREATE":
					return this.convert(context.as(CdsCreateEventContext.class).getResult());
				case "UPDATE":
					return this.convert(context.as(CdsUpdateEventContext.class).getResult());
				case "DELETE":
					return this.convert(context.as(CdsDeleteEventContext.class).getResult());
				case "UPSERT":
					return this.convert(context.as(CdsUpsertEventContext.class).getResult());
				case "DRAFT_NEW":
					return this.convert(context.as(DraftNewEventContext.class).getResult());
				case "draftEdit":
					return this.convert(context.as(DraftEditEventContext.class).getResult());
				case "DRAFT_PATCH":
					return this.convert(context.as(DraftPatchEventContext.class).getResult());
				case "draftPrepare":
					return this.convert(context.as(DraftPrepareEventContext.class).getResult());
				case "draftActivate":
					return this.convert(context.as(DraftSaveEventContext.class).getResult());
				case "DRAFT_CANCEL":
					return this.convert(context.as(DraftCancelEventContext.class).getResult());
				case "DRAFT_CREATE":
					return this.convert(context.as(DraftCreateEventContext.class).getResult());
				default:
					break;
			}
		} else {
			// Before completion only write events carry data, as the entries of their CQN
			// statement converted to a Result; READ, DELETE and the other draft events fall
			// through to null.
			switch (context.getEvent()) {
				case "CREATE":
					return this.convert(ResultUtils.convert(context.as(CdsCreateEventContext.class).getCqn().entries()));
				case "UPDATE":
					return this.convert(ResultUtils.convert(context.as(CdsUpdateEventContext.class).getCqn().entries()));
				case "UPSERT":
					return this.convert(ResultUtils.convert(context.as(CdsUpsertEventContext.class).getCqn().entries()));
				case "DRAFT_NEW":
					return this.convert(ResultUtils.convert(context.as(DraftNewEventContext.class).getCqn().entries()));
				case "DRAFT_PATCH":
					return this.convert(ResultUtils.convert(context.as(DraftPatchEventContext.class).getCqn().entries()));
				case "DRAFT_CREATE":
					return this.convert(ResultUtils.convert(context.as(DraftCreateEventContext.class).getCqn().entries()));
			}
		}

		// Null is returned for any event outside the matching switch, for example a READ that has
		// not completed.
		return null;
	}

	/**
	 * The flags set at creation pick the shape: stream wins over list, and with neither set a
	 * single row is requested.
	 */
	private Object convert(Result result) {
		if (stream) {
			return result.streamOf(pojoClass);
		} else if (list) {
			return result.listOf(pojoClass);
		}
		return result.single(pojoClass);
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		// Collecting into a set checks each event name once even when several annotations repeat
		// it.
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
			throw new ErrorStatusException(CdsErrorStatuses.POJO_ARGUMENT_MISMATCH, event, genericType.getTypeName(), descriptor.getMethodName());
		}
	}

	@Override
	public String[] indicateEntities() {
		// Without a CdsName annotation the resolver names no entity and returns an empty array.
		CdsName cdsName = pojoClass.getAnnotation(CdsName.class);
		if (cdsName != null) {
			return new String[]{cdsName.value()};
		}
		return new String[0];
	}
}
