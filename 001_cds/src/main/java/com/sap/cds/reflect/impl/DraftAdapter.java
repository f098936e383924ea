package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multiplies the draft-enabled entities of a CSN, those annotated with
 * {@code @odata.draft.enabled: true} or with a {@code @Common.DraftNode.PreparationAction}: each
 * gets a draft entity {@code <name>_drafts}, both get the draft administrative elements and the
 * {@code SiblingEntity} (and {@code SiblingEntity_unsecured}) association to each other, and associations to draft-enabled targets get
 * a twin {@code <association>_drafts} to the target's draft entity. In a draft entity, the
 * compositions and the associations to the parent lead to drafts.
 * <p>
 * IsActiveEntity is a key of the draft entity only: the table of the active entity has no column
 * for it (the data store derives IsActiveEntity, HasActiveEntity, HasDraftEntity and the
 * DraftUUID of the active entity from its draft table), so key-based statements of the data store
 * must not name it there.
 */
public class DraftAdapter {

	static final String DRAFTS = "_drafts";
	static final String DRAFT_ADMIN = "DRAFT.DraftAdministrativeData";
	private static final String SIBLING = "SiblingEntity";

	private static final JsonNodeFactory json = JsonNodeFactory.instance;

	private final boolean adaptDraftEntities;
	private final Map<String, JsonNode> entityObjects;
	private final List<String> draftEntities = new ArrayList<>();

	public DraftAdapter(boolean adaptDraftEntities, Map<String, JsonNode> entityObjects) {
		this.adaptDraftEntities = adaptDraftEntities;
		this.entityObjects = entityObjects;
	}

	public void processEntity(String name, JsonNode entity) {
		if (adaptDraftEntities && (entity.path("@odata.draft.enabled").booleanValue()
				|| entity.has("@Common.DraftNode.PreparationAction"))) {
			draftEntities.add(name);
		}
	}

	public void adaptDraftEntities() {
		if (draftEntities.isEmpty()) {
			return;
		}
		for (String name : draftEntities) {
			ObjectNode draft = entityObjects.get(name).deepCopy();
			draft.remove("query");
			draft.remove("projection");
			entityObjects.put(name + DRAFTS, draft);
		}
		for (String name : draftEntities) {
			ObjectNode active = (ObjectNode) entityObjects.get(name);
			ObjectNode draft = (ObjectNode) entityObjects.get(name + DRAFTS);
			addDraftAssociations(name, active, false);
			addDraftAssociations(name, draft, true);
			addDraftElements(active, name + DRAFTS, false);
			addDraftElements(draft, name, true);
		}
		entityObjects.putIfAbsent(DRAFT_ADMIN, draftAdministrativeData());
	}

	private static void addDraftElements(ObjectNode entity, String sibling, boolean isDraft) {
		ObjectNode elements = entity.with("elements");
		List<String> keys = new ArrayList<>();
		elements.fields().forEachRemaining(e -> {
			if (e.getValue().path("key").asBoolean(false)) {
				keys.add(e.getKey());
			}
		});
		elements.set("IsActiveEntity", isDraft ? element("cds.Boolean").put("key", true) : element("cds.Boolean"));
		elements.set("HasActiveEntity", element("cds.Boolean"));
		elements.set("HasDraftEntity", element("cds.Boolean"));
		ObjectNode admin = element("cds.Association").put("target", DRAFT_ADMIN);
		admin.set("keys", json.arrayNode().add(json.objectNode().set("ref", json.arrayNode().add("DraftUUID"))));
		elements.set("DraftAdministrativeData", admin);
		elements.set("DraftAdministrativeData_DraftUUID", element("cds.UUID"));
		// the entity of the same keys on the other side
		ArrayNode on = json.arrayNode();
		for (String key : keys) {
			if (on.size() > 0) {
				on.add("and");
			}
			on.add(ref(SIBLING, key)).add("=").add(ref(key));
		}
		elements.set(SIBLING, element("cds.Association").put("target", sibling).set("on", on));
		// the same, for the paths to the administrative data that the draft adapters build
		JsonNode unsecured = elements.get(SIBLING).deepCopy();
		rename(unsecured.get("on"), SIBLING, SIBLING + "_unsecured");
		elements.set(SIBLING + "_unsecured", unsecured);
	}

	/**
	 * An association to a draft-enabled target gets a twin association to the target's draft
	 * entity; a managed one becomes unmanaged on the foreign keys that the original association
	 * keeps. In the draft entity itself, a composition or an association to the parent is
	 * redirected to the draft entity.
	 */
	private void addDraftAssociations(String entityName, ObjectNode entity, boolean isDraft) {
		ObjectNode elements = entity.with("elements");
		List<String> names = new ArrayList<>();
		elements.fieldNames().forEachRemaining(names::add);
		for (String name : names) {
			JsonNode target = elements.get(name).get("target");
			if (target != null && draftEntities.contains(target.asText())) {
				ObjectNode association = (ObjectNode) elements.get(name);
				ObjectNode twin = association.deepCopy();
				twin.put("type", "cds.Association");
				twin.put("target", target.asText() + DRAFTS);
				if (twin.has("on")) {
					rename(twin.get("on"), name, name + DRAFTS);
				} else {
					ArrayNode on = json.arrayNode();
					for (JsonNode key : association.path("keys")) {
						String keyName = key.path("ref").path(0).asText();
						if (on.size() > 0) {
							on.add("and");
						}
						on.add(ref(name + DRAFTS, keyName)).add("=").add(ref(name + "_" + keyName));
					}
					twin.remove("keys");
					twin.set("on", on);
				}
				elements.set(name + DRAFTS, twin);
				if (isDraft && (isComposition(association) || composes(target.asText(), entityName))) {
					association.put("target", target.asText() + DRAFTS);
				}
			}
		}
	}

	private boolean composes(String parent, String child) {
		for (JsonNode element : entityObjects.get(parent).path("elements")) {
			if (isComposition(element) && child.equals(element.path("target").asText())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isComposition(JsonNode element) {
		return "cds.Composition".equals(element.path("type").asText());
	}

	private static void rename(JsonNode on, String from, String to) {
		for (JsonNode token : on) {
			JsonNode ref = token.get("ref");
			if (ref != null && ref.size() > 1 && from.equals(ref.get(0).asText())) {
				((ArrayNode) ref).set(0, json.textNode(to));
			}
		}
	}

	private static ObjectNode ref(String... segments) {
		ArrayNode ref = json.arrayNode();
		for (String segment : segments) {
			ref.add(segment);
		}
		return json.objectNode().set("ref", ref);
	}

	private static ObjectNode element(String type) {
		return json.objectNode().put("type", type);
	}

	private static ObjectNode draftAdministrativeData() {
		ObjectNode entity = json.objectNode().put("kind", "entity");
		ObjectNode elements = entity.putObject("elements");
		elements.set("DraftUUID", element("cds.UUID").put("key", true));
		elements.set("CreationDateTime", element("cds.Timestamp"));
		elements.set("CreatedByUser", element("cds.String"));
		elements.set("DraftIsCreatedByMe", element("cds.Boolean"));
		elements.set("LastChangeDateTime", element("cds.Timestamp"));
		elements.set("LastChangedByUser", element("cds.String"));
		elements.set("InProcessByUser", element("cds.String"));
		elements.set("DraftIsProcessedByMe", element("cds.Boolean"));
		return entity;
	}
}
