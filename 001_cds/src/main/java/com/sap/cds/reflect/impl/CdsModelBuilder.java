/*
 * Gathers builders for CDS entities, services, actions, functions, events and types in name-keyed
 * maps, then turns them into a CdsModel through build(). Package-private add methods fill the
 * maps, and public lookups let callers reach builders before the model exists. build() converts
 * each definition and type builder unless its toBeIgnored check returns true. It then gives every
 * service builder the entity, event, function and action builders that pass
 * CdsDefinitionBuilder.byNamespace for the service's qualified name, and builds the service. The
 * resulting CdsModelImpl answers lookups from the built maps, and its get methods throw
 * CdsDefinitionNotFoundException when a name is absent.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsModelBuilder {

	/**
	 * Keys are whatever the add methods receive, so putting a second builder under an existing key
	 * replaces the first.
	 */
	private final Map<String, CdsEntityBuilder> entities = new HashMap<>();
	private final Map<String, CdsServiceBuilder> services = new HashMap<>();
	private final Map<String, CdsActionBuilder> actions = new HashMap<>();
	private final Map<String, CdsFunctionBuilder> functions = new HashMap<>();
	private final Map<String, CdsEventBuilder> events = new HashMap<>();
	/**
	 * Lookups by type name go here first, and findType falls back to the entities map when nothing
	 * matches.
	 */
	private final Map<String, CdsTypeBuilder<?>> types = new HashMap<>();

	/**
	 * The same map instance is handed to the built model, so addMeta calls made after build() are
	 * visible through the model's getMeta.
	 */
	private final Map<String, Object> meta = new HashMap<>();

	/**
	 * Keyed by namespace and read by the model's annotations(namespace); adding under an existing
	 * key replaces the whole collection rather than merging it.
	 */
	private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations = new HashMap<>();

	/**
	 * Instances come only from create().
	 */
	private CdsModelBuilder() {
	}

	public static CdsModelBuilder create() {
		return new CdsModelBuilder();
	}

	/**
	 * Keeps only entity builders whose isAbstract() is false.
	 */
	public Stream<CdsEntityBuilder> concreteEntities() {
		return entities().filter(e -> !e.isAbstract());
	}

	void addAnnotations(String key, Collection<CdsAnnotation<?>> annotations) {
		contextAnnotations.put(key, annotations);
	}

	/**
	 * The types map wins over entities. For example, if "a.B" exists in both maps, the type
	 * builder is returned and the entity builder is never consulted.
	 */
	public Optional<CdsTypeBuilder<? extends CdsType>> findType(String qualifiedName) {
		CdsTypeBuilder<?> type = types.get(qualifiedName);
		if (type != null) {
			return Optional.of(type);
		}
		return Optional.ofNullable(entities.get(qualifiedName));
	}

	public Stream<CdsEntityBuilder> entities() {
		return entities.values().stream();
	}

	public Optional<CdsEntityBuilder> findEntity(String qualifiedName) {
		return Optional.ofNullable(entities.get(qualifiedName));
	}

	public CdsEntityBuilder getEntity(String qualifiedName) {
		// Throws CdsDefinitionNotFoundException with a message such as "Cannot find entity 'x.Y'"
		// when no builder is registered.
		return findEntity(qualifiedName).orElseThrow(notFound("entity", qualifiedName));
	}

	public Optional<CdsActionBuilder> findAction(String qualifiedName) {
		return Optional.ofNullable(actions.get(qualifiedName));
	}

	public Optional<CdsFunctionBuilder> findFunction(String qualifiedName) {
		return Optional.ofNullable(functions.get(qualifiedName));
	}

	/**
	 * The cast is unchecked, so it never fails here. A mismatched target type shows up as a
	 * ClassCastException at the caller, and a missing key yields null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getMeta(String key) {
		return (T) meta.get(key);
	}

	void addType(String key, CdsTypeBuilder<?> type) {
		types.put(key, type);
	}

	/**
	 * The key is read from the builder's qualifiedName field, whereas the other single-argument
	 * adds call getQualifiedName().
	 */
	void addEntity(CdsEntityBuilder entity) {
		addEntity(entity.qualifiedName, entity);
	}

	void addEntity(String key, CdsEntityBuilder entity) {
		entities.put(key, entity);
	}

	void addEvent(CdsEventBuilder event) {
		addEvent(event.getQualifiedName(), event);
	}

	void addEvent(String key, CdsEventBuilder event) {
		events.put(key, event);
	}

	public void addService(CdsServiceBuilder service) {
		addService(service.getQualifiedName(), service);
	}

	void addService(String key, CdsServiceBuilder service) {
		services.put(key, service);
	}

	void addFunction(CdsFunctionBuilder function) {
		addFunction(function.getQualifiedName(), function);
	}

	void addFunction(String key, CdsFunctionBuilder function) {
		functions.put(key, function);
	}

	void addAction(CdsActionBuilder action) {
		addAction(action.getQualifiedName(), action);
	}

	void addAction(String key, CdsActionBuilder action) {
		actions.put(key, action);
	}

	void addMeta(String key, Object value) {
		meta.put(key, value);
	}

	/**
	 * Merges into the existing entries, and values in the argument overwrite equal keys.
	 */
	void addMeta(Map<String, Object> meta) {
		this.meta.putAll(meta);
	}

	/**
	 * Returning a Supplier means the exception and its formatted message are created only when the
	 * Optional is empty.
	 */
	private static Supplier<CdsDefinitionNotFoundException> notFound(String type, String qualifiedName) {
		return () -> new CdsDefinitionNotFoundException(String.format("Cannot find %s '%s'", type, qualifiedName));
	}

	/**
	 * Definitions and types are built first. Services are built last because each service builder
	 * must first receive its member lists before its own build() runs.
	 */
	public CdsModel build() {

		Map<String, CdsEntity> immutableEntities = buildDefinitions(entities);
		Map<String, CdsType> immuteableTypes = buildTypes(types);
		Map<String, CdsEvent> immutableEvents = buildDefinitions(events);
		Map<String, CdsAction> immutableActions = buildDefinitions(actions);
		Map<String, CdsFunction> immutableFunctions = buildDefinitions(functions);

		Map<String, CdsService> immutableServices = new HashMap<>();

		for (Map.Entry<String, CdsServiceBuilder> pair : services.entrySet()) {
			CdsServiceBuilder serivceBuilder = pair.getValue();
			// The candidates come from the full builder maps rather than the built maps, so each
			// list holds builders filtered only by namespace.
			serivceBuilder.setEntities(entities.values().stream()
					.filter(CdsDefinitionBuilder.byNamespace(serivceBuilder.getQualifiedName()))
					.collect(Collectors.toList()));

			serivceBuilder.setEvents(events.values().stream()
					.filter(CdsDefinitionBuilder.byNamespace(serivceBuilder.getQualifiedName()))
					.collect(Collectors.toList()));

			serivceBuilder.setFunctions(functions.values().stream()
					.filter(CdsDefinitionBuilder.byNamespace(serivceBuilder.getQualifiedName()))
					.collect(Collectors.toList()));

			serivceBuilder.setActions(actions.values().stream()
					.filter(CdsDefinitionBuilder.byNamespace(serivceBuilder.getQualifiedName()))
					.collect(Collectors.toList()));

			// The service is stored under its map key, which need not equal its qualified name
			// when it was added through the two-argument addService.
			immutableServices.put(pair.getKey(), serivceBuilder.build());
		}

		// The meta and contextAnnotations maps are passed without copying, while the other maps
		// are the fresh ones created above.
		return new CdsModelImpl(immutableEntities, immutableServices, immutableActions, immutableFunctions, immutableEvents, immuteableTypes, meta,
				contextAnnotations);
	}

	/**
	 * Each built definition keeps the key it had in the builder map. The toBeIgnored check is
	 * given the builder's own qualified name, not that key.
	 */
	private static <T extends CdsDefinition> Map<String, T> buildDefinitions(
			Map<String, ? extends CdsDefinitionBuilder<T>> builders) {
		Map<String, T> definitions = new HashMap<String, T>();
		builders.forEach((n, b) -> {
			if (!b.toBeIgnored(b.getQualifiedName())) {
				definitions.put(n, b.build());
			}
		});
		return definitions;
	}

	/**
	 * Applies the same skip-and-rekey rule as buildDefinitions, but for the wildcard-typed type
	 * builders.
	 */
	private static Map<String, CdsType> buildTypes(Map<String, CdsTypeBuilder<?>> builders) {
		Map<String, CdsType> types = new HashMap<>();
		builders.forEach((n, b) -> {
			if (!b.toBeIgnored(b.getQualifiedName())) {
				types.put(n, b.build());
			}
		});
		return types;
	}

	/**
	 * Read-only facade over the maps from build(). Every get method delegates to its find
	 * counterpart and turns an empty result into CdsDefinitionNotFoundException.
	 */
	private static class CdsModelImpl implements CdsModel {

		private final Map<String, CdsEntity> entities;
		private final Map<String, CdsService> services;
		private final Map<String, CdsAction> actions;
		private final Map<String, CdsFunction> functions;
		private final Map<String, CdsEvent> events;
		private final Map<String, CdsType> types;
		private final Map<String, Object> meta;
		private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations;

		private CdsModelImpl(Map<String, CdsEntity> entities, Map<String, CdsService> services,
				Map<String, CdsAction> actions, Map<String, CdsFunction> functions, Map<String, CdsEvent> events,
				Map<String, CdsType> types, Map<String, Object> meta,
				Map<String, Collection<CdsAnnotation<?>>> contextAnnotations) {
			this.entities = entities;
			this.services = services;
			this.actions = actions;
			this.functions = functions;
			this.events = events;
			this.types = types;
			this.meta = meta;
			this.contextAnnotations = contextAnnotations;
		}

		@Override
		public Stream<CdsAnnotation<?>> annotations(String namespace) {
			// getOrDefault makes an unknown namespace yield an empty stream instead of a null
			// dereference.
			return contextAnnotations.getOrDefault(namespace, Collections.emptyList()).stream();
		}

		@Override
		public Stream<CdsService> services() {
			return services.values().stream();
		}

		@Override
		public Optional<CdsService> findService(String qualifiedName) {
			return Optional.ofNullable(services.get(qualifiedName));
		}

		@Override
		public CdsService getService(String qualifiedName) {
			return findService(qualifiedName).orElseThrow(notFound("service", qualifiedName));
		}

		@Override
		public Stream<CdsType> types() {
			return types.values().stream();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends CdsType> Optional<T> findType(String qualifiedName) {
			// Because of erasure the cast to T is not checked here. Asking for the wrong CdsType
			// subtype fails only where the result is used.
			return Optional.ofNullable((T) types.get(qualifiedName));
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends CdsType> T getType(String qualifiedName) {
			// The outer cast repeats the unchecked cast, because orElseThrow already returns T.
			return (T) findType(qualifiedName).orElseThrow(notFound("type", qualifiedName));
		}

		@Override
		public Stream<CdsEntity> entities() {
			return entities.values().stream();
		}

		@Override
		public Optional<CdsEntity> findEntity(String qualifiedName) {
			return Optional.ofNullable(entities.get(qualifiedName));
		}

		@Override
		public CdsEntity getEntity(String qualifiedName) {
			return findEntity(qualifiedName).orElseThrow(notFound("entity", qualifiedName));
		}

		@Override
		public Stream<CdsAction> actions() {
			return actions.values().stream();
		}

		@Override
		public Optional<CdsAction> findAction(String qualifiedName) {
			return Optional.ofNullable(actions.get(qualifiedName));
		}

		@Override
		public CdsAction getAction(String qualifiedName) {
			return findAction(qualifiedName).orElseThrow(notFound("action", qualifiedName));
		}

		@Override
		public Stream<CdsFunction> functions() {
			return functions.values().stream();
		}

		@Override
		public Optional<CdsFunction> findFunction(String qualifiedName) {
			return Optional.ofNullable(functions.get(qualifiedName));
		}

		@Override
		public CdsFunction getFunction(String qualifiedName) {
			return findFunction(qualifiedName).orElseThrow(notFound("function", qualifiedName));
		}

		@Override
		public Stream<CdsEvent> events() {
			return events.values().stream();
		}

		@Override
		public CdsEvent getEvent(String qualifiedName) {
			return findEvent(qualifiedName).orElseThrow(notFound("event", qualifiedName));
		}

		@Override
		public Optional<CdsEvent> findEvent(String qualifiedName) {
			return Optional.ofNullable(events.get(qualifiedName));
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> T getMeta(String key) {
			// Same unchecked cast as the builder's getMeta, and it reads the shared meta map.
			return (T) meta.get(key);
		}
		
		@Override
		public String getVersion() {
			// Returns null when no "version" entry was added. A non-String value would fail with
			// ClassCastException at this return.
			return getMeta("version");
		}
	}
}
