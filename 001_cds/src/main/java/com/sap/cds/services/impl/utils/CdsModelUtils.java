package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Model utilities of the services runtime.
 */
public class CdsModelUtils {

	private static final Set<String> CRUD_EVENTS = new HashSet<>(Arrays.asList("CREATE", "READ", "UPDATE",
			"DELETE", "UPSERT"));

	/**
	 * The draft events, each with the standard grants that cover it.
	 */
	private static final Map<String, List<String>> DRAFT_EVENT_GRANTS = new HashMap<>();

	static {
		DRAFT_EVENT_GRANTS.put("draftEdit", Arrays.asList("UPDATE"));
		DRAFT_EVENT_GRANTS.put("draftPrepare", Arrays.asList("CREATE", "UPDATE"));
		DRAFT_EVENT_GRANTS.put("draftActivate", Arrays.asList("CREATE", "UPDATE"));
		DRAFT_EVENT_GRANTS.put("DRAFT_NEW", Arrays.asList("CREATE"));
		DRAFT_EVENT_GRANTS.put("DRAFT_CREATE", Arrays.asList("CREATE"));
		DRAFT_EVENT_GRANTS.put("DRAFT_PATCH", Arrays.asList("CREATE", "UPDATE"));
		DRAFT_EVENT_GRANTS.put("DRAFT_CANCEL", Arrays.asList("CREATE", "UPDATE", "DELETE"));
	}

	/**
	 * Called by visitDeep for the data of one entity.
	 */
	@FunctionalInterface
	public interface DataVisitor {
		/**
		 * @param entity the entity of the data
		 * @param data the entries of this entity, changes are made in place
		 * @param parent the composition through which the entity was reached, null at the root
		 */
		void visit(CdsEntity entity, List<Map<String, Object>> data, CdsElement parent);
	}

	private CdsModelUtils() {
	}

	/**
	 * Reads only the qualified name, so it also works on a NameOnlyCdsEntity.
	 */
	public static String getNameOrEmpty(CdsEntity entity) {
		return entity == null ? "" : entity.getQualifiedName();
	}

	public static CdsEntity getEntityOrThrow(CdsModel model, String entityName) {
		return model.findEntity(entityName)
				.orElseThrow(() -> new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, entityName));
	}

	public static CdsService getServiceOrThrow(CdsModel model, String serviceName) {
		return model.findService(serviceName)
				.orElseThrow(() -> new ErrorStatusException(ErrorStatuses.NOT_FOUND, serviceName));
	}

	/**
	 * A bound action of the entity, or an unbound action (qualified name) if entityName is null.
	 */
	public static Optional<CdsAction> getAction(CdsModel model, String entityName, String actionName) {
		if (entityName == null) {
			return model.findAction(actionName);
		}
		return model.findEntity(entityName).flatMap(e -> e.findAction(actionName));
	}

	/**
	 * A bound function of the entity, or an unbound function (qualified name) if entityName is null.
	 */
	public static Optional<CdsFunction> getFunction(CdsModel model, String entityName, String functionName) {
		if (entityName == null) {
			return model.findFunction(functionName);
		}
		return model.findEntity(entityName).flatMap(e -> e.findFunction(functionName));
	}

	/**
	 * CRUD and draft events; any other event is an action, a function or a custom event.
	 */
	public static boolean isStandardCdsEvent(String event) {
		return CRUD_EVENTS.contains(event) || DRAFT_EVENT_GRANTS.containsKey(event);
	}

	/**
	 * Every standard event that changes data, i.e. all but READ.
	 */
	public static boolean isWriteEvent(String event) {
		return !"READ".equals(event) && isStandardCdsEvent(event);
	}

	/**
	 * True if the grant is a standard event that covers the given draft event, e.g. UPDATE covers
	 * draftEdit.
	 */
	public static boolean eventIsGranted(String event, String grant) {
		List<String> grants = DRAFT_EVENT_GRANTS.get(event);
		return grants != null && grants.contains(grant);
	}

	public static AnalysisResult getEntityPath(CqnStatement statement, CdsModel model) {
		return com.sap.cds.services.utils.model.CdsModelUtils.getEntityPath(statement.ref(), model);
	}

	public static CdsEntity getTargetEntity(CqnStatement statement, CdsModel model) {
		return getEntityPath(statement, model).targetEntity();
	}

	/**
	 * True if the association is a composition of the entity, or leads to an entity that has a
	 * composition of this entity.
	 */
	public static boolean isAssociationToParentOrChild(String associationName, CdsEntity entity) {
		Optional<CdsElement> association = entity.findAssociation(associationName);
		if (!association.isPresent()) {
			return false;
		}
		CdsAssociationType type = association.get().getType();
		return type.isComposition() || type.getTarget().compositions().anyMatch(
				c -> c.getType().as(CdsAssociationType.class).getTarget().getQualifiedName().equals(entity.getQualifiedName()));
	}

	/**
	 * Calls the visitor for the entries of the target entity, then for the nested data of each of
	 * its compositions, and so on down.
	 */
	public static void visitDeep(CdsEntity target, List<Map<String, Object>> entries, DataVisitor visitor) {
		visitDeep(target, entries, null, visitor);
	}

	@SuppressWarnings("unchecked")
	private static void visitDeep(CdsEntity entity, List<Map<String, Object>> data, CdsElement parent,
			DataVisitor visitor) {
		visitor.visit(entity, data, parent);
		entity.compositions().forEach(composition -> {
			List<Map<String, Object>> children = new ArrayList<>();
			for (Map<String, Object> map : data) {
				Object value = map.get(composition.getName());
				if (value instanceof Map) {
					children.add((Map<String, Object>) value);
				} else if (value instanceof Collection) {
					children.addAll((Collection<Map<String, Object>>) value);
				}
			}
			if (!children.isEmpty()) {
				visitDeep(composition.getType().as(CdsAssociationType.class).getTarget(), children, composition,
						visitor);
			}
		});
	}

	/**
	 * The elements of the association's target that bind it: the keys of a managed association, or
	 * the target elements its on condition refers to (e.g. book for items.book = $self). Empty for
	 * null.
	 */
	public static List<CdsElement> getAssociationKeys(CdsElement association) {
		if (association == null) {
			return Collections.emptyList();
		}
		CdsAssociationType type = association.getType();
		if (!type.onCondition().isPresent()) {
			return type.keys().collect(Collectors.toList());
		}
		CdsEntity target = type.getTarget();
		List<CdsElement> keys = new ArrayList<>();
		type.onCondition().get().accept(new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				if (ref.segments().size() > 1 && ref.firstSegment().equals(association.getName())) {
					target.findElement(ref.segments().get(1).id()).ifPresent(keys::add);
				}
			}
		});
		return keys;
	}

	/**
	 * Maps each element of the entity to its foreign key counterpart (@odata.foreignKey4), or to null
	 * if it has none. Foreign key elements of an association of the entity are only values.
	 */
	public static Map<CdsElement, CdsElement> reduceAssociationElements(CdsEntity entity) {
		Map<String, CdsElement> foreignKeys = new HashMap<>();
		Map<CdsElement, CdsElement> reduced = new LinkedHashMap<>();
		entity.elements().forEach(e -> {
			Object association = CdsAnnotations.ODATA_FOREIGN_KEY_FOR.getOrDefault(e);
			if (association instanceof String && entity.findAssociation((String) association).isPresent()) {
				foreignKeys.putIfAbsent((String) association, e);
			} else {
				reduced.put(e, null);
			}
		});
		reduced.replaceAll((e, fk) -> foreignKeys.get(e.getName()));
		return reduced;
	}

	/**
	 * Loads the CSN from the classpath or, if it is no resource there, from the file system. Draft
	 * enabled entities get their draft entities. A null path gives an empty model.
	 */
	public static CdsModel loadCdsModel(String csnPath) {
		if (csnPath == null) {
			return CdsModelReader.read("{}", true);
		}
		try (InputStream is = open(csnPath)) {
			return CdsModelReader.read(is, true);
		} catch (Exception e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CSN, csnPath, e);
		}
	}

	private static InputStream open(String csnPath) throws Exception {
		InputStream is = CdsModelUtils.class.getClassLoader().getResourceAsStream(csnPath);
		if (is == null && Files.isRegularFile(Paths.get(csnPath))) {
			is = new FileInputStream(csnPath);
		}
		if (is == null) {
			throw new IllegalArgumentException("No such resource or file: " + csnPath);
		}
		return is;
	}

}
