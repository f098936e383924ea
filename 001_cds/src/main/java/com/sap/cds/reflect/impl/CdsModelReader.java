/*
 * Turns CSN JSON into a CdsModel and caches each built model under a hash of its JSON text. Every
 * public read overload ends in readCached, which picks one of two bounded caches by the draft
 * flag. On a miss, it parses the text with a fresh reader instance. The instance parse sorts the
 * top-level definitions by their "kind" and fills one CdsModelBuilder in two passes. The first
 * pass registers entities, services, actions, functions, types, context annotations and events by
 * name. The second pass adds elements, item types, parameters and return types, which are resolved
 * by looking names up in that builder.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

/** 
 * Default implementation of the {@link CdsModel.Reader} interface.
 */
public class CdsModelReader implements CdsModel.Reader {

	/**
	 * Shared by all parses; definitions of an unknown kind are reported here and skipped instead
	 * of failing the parse.
	 */
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsModelReader.class);
	private static final ObjectMapper jackson = new ObjectMapper();
	/**
	 * Used only to key the in-memory caches; a 160-bit hash of the whole CSN text makes it
	 * unlikely that two different models share a key.
	 */
	private static final HashFunction hasher = Hashing.goodFastHash(160);

	/**
	 * Two caches are needed because the same CSN yields different models with and without draft
	 * adaptation. Each cache holds at most 100 models, with Guava evicting entries beyond that,
	 * and both are shared by all threads and reader instances.
	 */
	private static final Cache<HashCode, CdsModel> nonDraftModels = CacheBuilder.newBuilder().maximumSize(100).build();
	private static final Cache<HashCode, CdsModel> draftModels = CacheBuilder.newBuilder().maximumSize(100).build();

	/**
	 * Filled by the instance parse. Each parse runs on a new CdsModelReader, so a built model
	 * never contains definitions left over from an earlier parse.
	 */
	private final CdsModelBuilder cdsModel = CdsModelBuilder.create();

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public CdsModel readCsn(InputStream is) {
		// Delegates to the static reader without draft adaptation; the instance's own builder is
		// not used here.
		return read(is);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public CdsModel readCsn(String csn) {
		return read(csn, false);
	}

	/**
	 * Reads a CDS model from InputStream
	 * in Core Schema Notation (CSN) format.
	 *
	 * @param is
	 *          The CDS model expressed in CSN format.
	 * @return A model representing the given CDS JSON String.
	 */
	public static CdsModel read(InputStream is) {
		return read(is, false);
	}

	/**
	 * Reads a CDS model from InputStream
	 * in Core Schema Notation (CSN) format.
	 *
	 * @param is
	 *          The CDS model expressed in CSN format.
	 * @param adaptDraftEntities
	 *          Create draft and draft active entities. Entities annotated with @odata.draft.enabled: true will be
	 *          multiplied. The set of elements differs between draft and active entities, therefore two entity
	 *          types per draft enabled entity are added to the model
	 * @return A model representing the given CDS JSON String.
	 */
	public static CdsModel read(InputStream is, boolean adaptDraftEntities) {
		// Fails early with a clear message rather than inside the stream reader.
		if (is == null) {
			throw new CdsException("Cannot read CDS model: InputStream must not be null");
		}
		// The whole stream is decoded as UTF-8 into one string, so the string and JsonNode
		// overloads share the same cache. Closing the reader also closes the stream.
		try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			return read(CharStreams.toString(reader), adaptDraftEntities);
		} catch (Exception e) {
			// Every failure is wrapped again here, including a CdsException thrown by the cache
			// load, so the cause chain carries both messages.
			throw new CdsException("Cannot read CDS model: ", e);
		}
	}

	/**
	 * Reads a CDS model from a String containing JSON expressed
	 * in Core Schema Notation (CSN) format.
	 *
	 * @param csn
	 *          The CDS model expressed in CSN format.
	 * @param adaptDraftEntities
	 *          Create draft and draft active entities. Entities annotated with @odata.draft.enabled: true will be
	 *          multiplied. The set of elements differs between draft and active entities, therefore two entity
	 *          types per draft enabled entity are added to the model
	 * @return A model representing the given CDS JSON String.
	 */
	public static CdsModel read(String csn, boolean adaptDraftEntities) {
		return readCached(csn, adaptDraftEntities);
	}

	/**
	 * Reads a CDS model from Jackson JsonNode object
	 * in Core Schema Notation (CSN) format.
	 *
	 * @param jObject
	 *          The CDS model expressed in CSN format (Jackson {@link JsonNode}).
	 * @return A model representing the given CDS JSON object.
	 */
	public static CdsModel read(JsonNode jObject) {
		return read(jObject, false);
	}

	/**
	 * Reads a CDS model from Jackson JsonNode object
	 * in Core Schema Notation (CSN) format.
	 *
	 * @param jObject
	 *          The CDS model expressed in CSN format (Jackson {@link JsonNode}).
	 * @param adaptDraftEntities
	 *          Create draft and draft active entities. Entities annotated with @odata.draft.enabled: true will be
	 *          multiplied. The set of elements differs between draft and active entities, therefore two entity
	 *          types per draft enabled entity are added to the model
	 * @return A model representing the given CDS JSON object.
	 */
	public static CdsModel read(JsonNode jObject, boolean adaptDraftEntities) {
		// The tree is serialized back to text so that it is hashed and cached exactly like string
		// input. Two trees with the same fields in the same order map to the same cached model.
		return readCached(jObject.toString(), adaptDraftEntities);
	}

	/*
	 * Read a CDS model format represented as a JSON string.
	 */
	private static CdsModel readCached(String csn, boolean adaptDraftEntities) {
		HashCode hash = hasher.hashString(csn, StandardCharsets.UTF_8);

		Cache<HashCode, CdsModel> cache = (adaptDraftEntities) ? draftModels : nonDraftModels;

		try {
			// The loader runs only on a cache miss. A CdsException thrown by parse is unchecked,
			// so Guava delivers it wrapped as an UncheckedExecutionException, and a failed load
			// leaves no entry in the cache.
			return cache.get(hash, () -> parse(csn, adaptDraftEntities));
		} catch (ExecutionException | UncheckedExecutionException e) {
			throw new CdsException("Cannot load CDS model: ", e);
		}
	}

	/**
	 * Text is parsed to a tree first; the model is then built on a new reader instance so its
	 * builder starts empty.
	 */
	private static CdsModel parse(String csn, boolean adaptDraftEntities) {
		try {
			JsonNode jObject = jackson.readTree(csn);
			return new CdsModelReader().parse(jObject, adaptDraftEntities);
		} catch (Exception e) {
			throw new CdsException("Cannot parse CDS model: ", e);
		}
	}

	private static JsonNode asObject(JsonNode element) {
		if (element != null) {
			return element;
		}
		// For example, CSN without "definitions" gets an empty node, the definition loop runs zero
		// times, and the result is an empty model.
		return new ObjectNode(null); // Reduces null checks
	}

	private CdsModel parse(JsonNode csn, boolean adaptDraftEntities) {
		JsonNode definitions = asObject(csn.get("definitions"));
		Map<String, JsonNode> typeObjects = new HashMap<>();
		Map<String, JsonNode> contextObjects = new HashMap<>();
		Map<String, JsonNode> serviceObjects = new HashMap<>();
		Map<String, JsonNode> entityObjects = new HashMap<>();
		Map<String, JsonNode> actionObjects = new HashMap<>();
		Map<String, JsonNode> functionObjects = new HashMap<>();
		Map<String, JsonNode> eventObjects = new HashMap<>();

		// Runs the first step of parsing: each definition is put into a map by its kind, and the
		// maps then drive the two passes below.
		Iterator<Entry<String, JsonNode>> fields = definitions.fields();
		// The adapter holds the same entityObjects map and sees each entity as it is sorted. It
		// runs before readEntities, so the readers see the map as it stands after adaptation.
		DraftAdapter draftAdapter = new DraftAdapter(adaptDraftEntities, entityObjects);
		while (fields.hasNext()) {
			String name = fields.next().getKey();

			JsonNode object = definitions.get(name);
			// Every definition needs a "kind". Without one, get returns null, and the resulting
			// NullPointerException reaches the caller as a CdsException from the static parse.
			String kind = object.get("kind").asText();
			switch (kind) {
			case "type":
				typeObjects.put(name, object);
				break;
			case "entity":
				entityObjects.put(name, object);
				draftAdapter.processEntity(name, object);
				break;
			case "action":
				actionObjects.put(name, object);
				break;
			case "function":
				functionObjects.put(name, object);
				break;
			case "context":
				contextObjects.put(name, object);
				break;
			case "service":
				serviceObjects.put(name, object);
				break;
			case "event":
				eventObjects.put(name, object);
				break;
			default:
				issueCollector.unrecognized(
						name,
						"The CDS model contains a definition with name '%s' that has an unrecognized type '%s'.",
						name,
						kind);
			}
		}


		draftAdapter.adaptDraftEntities();
		// The "version" and "meta" sections go into the model's meta data before any definition is
		// read.
		readMetaInfo(csn);

		// First pass: only shells are registered here, so that elements, parameters and return
		// types read later can find any definition by name.
		readEntities(entityObjects);
		readServices(serviceObjects);
		readUnboundActions(actionObjects);
		readUnboundFunctions(functionObjects);

		readTypes(typeObjects);
		readAnnotations(contextObjects);
		readEvents(eventObjects);

		// Second pass: structured types get their elements and arrayed types get their item types,
		// now that every type shell is registered.
		addElementsToTypes(typeObjects);
		addTypesToArrayedTypes(typeObjects);
		addElementsAndParamsToEntities(entityObjects);
		addElementsToUnboundActions(actionObjects);
		addElementsToUnboundFunctions(functionObjects);

		// Bound actions and functions are handled last. They come from entity builders that
		// already exist in the model, not from the top-level maps.
		addElementsToBoundActions(entityObjects);
		addElementsToBoundFunctions(entityObjects);
		return cdsModel.build();
	}

	private void readMetaInfo(JsonNode csn) {
		if (csn.has("version")) {
			JsonNode version = asObject(csn.get("version"));
			// Stored under the meta key "version", with the value taken from the "csn" field of
			// the version object.
			cdsModel.addMeta("version", version.get("csn").asText());
		}

		if (csn.has("meta")) {
			JsonNode meta = asObject(csn.get("meta"));

			// Each meta entry is turned into a plain Java value by Jackson, for example
			// {"creator": "x"} becomes the String "x" under "creator". If conversion fails, the
			// raw JSON text is stored instead.
			meta.fields().forEachRemaining(e -> {
				Object value;
				try {
					value = jackson.readValue(e.getValue().toString(), TypeFactory.unknownType());
				} catch (IOException e1) {
					value = e.getValue().toString();
				}
				cdsModel.addMeta(e.getKey(), value);
			});
		}
	}

	private void readEntities(Map<String, JsonNode> entityDefs) {
		for (Entry<String, JsonNode> entry : entityDefs.entrySet()) {
			CdsEntityBuilder entity = CdsEntityReader.read(entry.getKey(), entry.getValue());
			cdsModel.addEntity(entity);
		}
	}

	private void readServices(Map<String, JsonNode> serviceDefs) {
		for (Entry<String, JsonNode> entry : serviceDefs.entrySet()) {
			// A service gets only its name and annotations here; its entity, event, action and
			// function lists are not set by this reader.
			CdsServiceBuilder service = new CdsServiceBuilder(
					CdsAnnotationReader.read(entry.getValue()), entry.getKey());
			cdsModel.addService(service);
		}
	}

	private void readTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			CdsTypeBuilder<?> type = readTypeDefinition(entry.getKey(), entry.getValue(), typeObjects);
			cdsModel.addType(entry.getKey(), type);
		}
	}

	/**
	 * Structured types are read without elements and arrayed types without their item type; later
	 * steps complete both. A type that names another definition is resolved by recursing into that
	 * definition, so for A {type: "B"} with B {type: "cds.String"}, A is registered as the simple
	 * type read from B under path "B".
	 */
	private CdsTypeBuilder<?> readTypeDefinition(String path, JsonNode csn, Map<String, JsonNode> typeDefs) {
		if (csn.has("elements")) {
			return CdsStructuredTypeReader.readWithoutElements(path, csn);
		} else if (csn.has("items")) {
			return CdsArrayedTypeReader.readWithoutType(path, csn);
		} else {
			JsonNode typeName = csn.get("type");

			if (typeName != null) {
				String type = typeName.asText();
				if (type.equals("cds.Association") || type.equals("cds.Composition")) {
					return new CdsAssociationReader(cdsModel).read(path, csn);
				} else if (type.startsWith("cds.")) {
					return CdsSimpleTypeReader.read(path, csn);
				} else if (typeDefs.containsKey(type)) {
					JsonNode jsonNode = typeDefs.get(type);
					return readTypeDefinition(type, jsonNode, typeDefs);
				}
			}
		}

		// Reached when there is no "type", or when it names neither a cds.* type nor another type
		// definition in this model.
		throw new CdsException("Failed to read type " + path);
	}

	private void readAnnotations(Map<String, JsonNode> contextObjects) {
		// A context contributes only its annotations, keyed by the context's name.
		contextObjects.forEach(
				(key, value) -> cdsModel.addAnnotations(key, CdsAnnotationReader.read(value)));
	}

	private void addElementsToTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			Optional<CdsTypeBuilder<?>> typeDefinition = cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsTypeBuilder<?> type = typeDefinition.get();
				// Only structured shells are filled here. Their elements can refer to any type or
				// entity registered in the first pass.
				if (type.isStructured()) {
					CdsStructuredTypeBuilder<?> structuredType = (CdsStructuredTypeBuilder<?>) type;
					List<CdsElementBuilder<?>> elements = CdsStructuredTypeReader
							.readElementList(entry.getKey(), entry.getValue(), cdsModel);
					structuredType.addElements(elements);
				}
			}
		}
	}

	private void addTypesToArrayedTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			Optional<CdsTypeBuilder<?>> typeDefinition = cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsTypeBuilder<?> type = typeDefinition.get();
				if (type.isArrayed()) {
					CdsArrayedTypeBuilder arrayedType = (CdsArrayedTypeBuilder) type;
					JsonNode itemsTypeJSON = entry.getValue().get("items");
					// A named item type already registered in the model is reused. Otherwise the
					// items node is read as an inline type with an empty path.
					CdsTypeBuilder<?> itemsType = findType(itemsTypeJSON, cdsModel) //
							.orElseGet(() -> readType("", itemsTypeJSON, cdsModel));
					arrayedType.setItemsType(itemsType);
				}
			}
		}
	}

	private void readEvents(Map<String, JsonNode> nodeObjects) {
		for (Entry<String, JsonNode> entry : nodeObjects.entrySet()) {
			CdsEventBuilder event = CdsEventReader.read(entry.getKey(), entry.getValue(), cdsModel);
			cdsModel.addEvent(event);
		}
	}

	private void addElementsAndParamsToEntities(Map<String, JsonNode> entityObjects) {
		for (Entry<String, JsonNode> entry : entityObjects.entrySet()) {
			// Entities removed from the model or never registered are skipped by the Optional.
			cdsModel.findEntity(entry.getKey()).ifPresent(entity -> {

				List<CdsElementBuilder<?>> elements = CdsStructuredTypeReader
						.readElementList(entry.getKey(), entry.getValue(), cdsModel);
				entity.addElements(elements);

				// Parameter types are resolved against the types already registered in the model.
				List<CdsParameter> params = CdsEntityReader.CdsParameterReader.read(
						entity.getQualifiedName(),
						entry.getValue(), cdsModel::findType);
				entity.addParams(params);
			});
		}
	}

	private void addElementsToBoundActions(Map<String, JsonNode> entityObjects) {

		// Only concrete entities that have at least one action are visited. Each entity's
		// qualified name must be a key of entityObjects, because its CSN node is fetched from
		// there.
		Stream<CdsEntityBuilder> boundedActionEntities =
				cdsModel.concreteEntities().filter(e -> e.actions().findFirst().isPresent());

		boundedActionEntities.forEach(e -> e.actions().forEach(a -> {
			// The action's CSN node is looked up inside the entity's "actions" object, using the
			// action builder's qualified name as the field name.
			JsonNode actionNode = entityObjects.get(e.getQualifiedName()).get("actions")
					.get(a.getQualifiedName());
			List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(
					a.getQualifiedName(),
					actionNode, cdsModel);
			a.addParameters(params);
			a.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(actionNode, cdsModel));
		}));
	}

	private void addElementsToBoundFunctions(Map<String, JsonNode> entityObjects) {

		Stream<CdsEntityBuilder> boundedFunctionEntities =
				cdsModel.concreteEntities().filter(e -> e.functions().findFirst().isPresent());

		boundedFunctionEntities.forEach(e -> e.functions().forEach(f -> {
			// Bound functions are looked up in the same "actions" object of the entity's CSN as
			// bound actions.
			JsonNode functionNode = entityObjects.get(e.getQualifiedName()).get("actions")
					.get(f.getQualifiedName());
			List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(
					f.getQualifiedName(),
					functionNode, cdsModel);
			f.addParameters(params);
			f.setReturnType(
					CdsUnboundActionAndFunctionReader.readReturnType(functionNode, cdsModel));
		}));
	}

	private void addElementsToUnboundActions(Map<String, JsonNode> actionObjects) {
		for (Entry<String, JsonNode> entry : actionObjects.entrySet()) {
			// Actions that are not registered are skipped; registered ones get their parameters
			// and return type from the same CSN node.
			Optional<CdsActionBuilder> actionOptional = cdsModel.findAction(entry.getKey());
			if (actionOptional.isPresent()) {
				CdsActionBuilder action = actionOptional.get();
				List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(
						entry.getKey(),
						entry.getValue(), cdsModel);
				action.addParameters(params);
				action.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(entry.getValue(), cdsModel));
			}
		}
	}

	private void addElementsToUnboundFunctions(Map<String, JsonNode> functionObjects) {
		for (Entry<String, JsonNode> entry : functionObjects.entrySet()) {
			Optional<CdsFunctionBuilder> functionOptional = cdsModel.findFunction(entry.getKey());
			if (functionOptional.isPresent()) {
				CdsFunctionBuilder function = functionOptional.get();
				List<CdsParameterBuilder> params = CdsUnboundActionAndFunctionReader.readParameterList(
						entry.getKey(),
						entry.getValue(), cdsModel);
				function.addParameters(params);
				function.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(entry.getValue(), cdsModel));
			}
		}
	}

	private void readUnboundActions(Map<String, JsonNode> actionDefs) {
		for (Entry<String, JsonNode> entry : actionDefs.entrySet()) {
			// Registered without parameters or return type; addElementsToUnboundActions fills
			// those in during the second pass.
			CdsActionBuilder action = CdsUnboundActionAndFunctionReader.readAction(entry.getKey(), entry.getValue());
			cdsModel.addAction(action);
		}
	}

	private void readUnboundFunctions(Map<String, JsonNode> functionDefs) {
		for (Entry<String, JsonNode> entry : functionDefs.entrySet()) {
			CdsFunctionBuilder function = CdsUnboundActionAndFunctionReader.readFunction(entry.getKey(), entry.getValue());
			cdsModel.addFunction(function);
		}
	}

	// ----------- Utilities ---------------------------------------------

	public static CdsTypeBuilder<?> readType(String pathToElement, JsonNode csn, CdsModelBuilder model) {
		// Reads an inline element type. Nodes with "elements" or "payload" become structured types
		// read with an empty path, nodes with "items" become arrayed types, and cds.Association or
		// cds.Composition become associations. Other cds.* names become simple types. Unlike
		// readTypeDefinition, this method does not resolve names of user-defined types, so callers
		// try findType first.
		if (csn.has("elements") || csn.has("payload")) {
			return CdsStructuredTypeReader.read("", csn, model);
		} else if (csn.has("items")) {
			return CdsArrayedTypeReader.read(pathToElement, csn, model);
		} else {
			JsonNode typeName = csn.get("type");
			if (typeName != null) {
				String type = typeName.asText();
				if (type.equals("cds.Association") || type.equals("cds.Composition")) {
					return new CdsAssociationReader(model).read(pathToElement, csn);
				} else if (type.startsWith("cds.")) {
					return CdsSimpleTypeReader.read(pathToElement, csn);
				}
			}
		}
		throw new CdsException("Missing type for element '" + pathToElement +
				"'. Please add the element type in the CDS model.");
	}

	public static Optional<CdsTypeBuilder<?>> findType(JsonNode csn,
			CdsModelBuilder model) {
		// Returns empty when the node has no "type" or when that name is not registered in the
		// model.
		JsonNode typeName = csn.get("type");
		if (typeName != null) {
			return model.findType(typeName.asText());
		}
		return Optional.empty();
	}

}
