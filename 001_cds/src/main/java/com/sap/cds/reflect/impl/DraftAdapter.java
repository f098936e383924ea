package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multiplies the draft-enabled entities of a CSN: each entity annotated with
 * {@code @odata.draft.enabled: true} gets a draft entity {@code <name>_drafts}, both get the
 * draft administrative elements, and associations to draft-enabled targets get a twin
 * {@code <association>_drafts} to the target's draft entity.
 */
public class DraftAdapter {

	static final String DRAFTS = "_drafts";
	static final String DRAFT_ADMIN = "DRAFT.DraftAdministrativeData";

	private static final JsonNodeFactory json = JsonNodeFactory.instance;

	private final boolean adaptDraftEntities;
	private final Map<String, JsonNode> entityObjects;
	private final List<String> draftEntities = new ArrayList<>();

	public DraftAdapter(boolean adaptDraftEntities, Map<String, JsonNode> entityObjects) {
		this.adaptDraftEntities = adaptDraftEntities;
		this.entityObjects = entityObjects;
	}

	public void processEntity(String name, JsonNode entity) {
		if (adaptDraftEntities && entity.path("@odata.draft.enabled").asBoolean(false)) {
			draftEntities.add(name);
		}
	}

	public void adaptDraftEntities() {
		if (draftEntities.isEmpty()) {
			return;
		}
		for (String name : draftEntities) {
			ObjectNode active = (ObjectNode) entityObjects.get(name);
			ObjectNode draft = active.deepCopy();
			draft.remove("query");
			draft.remove("projection");
			addDraftElements(active);
			addDraftElements(draft);
			entityObjects.put(name + DRAFTS, draft);
		}
		for (String name : draftEntities) {
			addDraftAssociations((ObjectNode) entityObjects.get(name), false);
			addDraftAssociations((ObjectNode) entityObjects.get(name + DRAFTS), true);
		}
		entityObjects.putIfAbsent(DRAFT_ADMIN, draftAdministrativeData());
	}

	private static void addDraftElements(ObjectNode entity) {
		ObjectNode elements = entity.with("elements");
		elements.set("IsActiveEntity", element("cds.Boolean").put("key", true));
		elements.set("HasActiveEntity", element("cds.Boolean"));
		elements.set("HasDraftEntity", element("cds.Boolean"));
		ObjectNode admin = element("cds.Association").put("target", DRAFT_ADMIN);
		admin.set("keys", json.arrayNode().add(json.objectNode().set("ref", json.arrayNode().add("DraftUUID"))));
		elements.set("DraftAdministrativeData", admin);
		elements.set("DraftAdministrativeData_DraftUUID", element("cds.UUID"));
	}

	/**
	 * An association to a draft-enabled target gets a twin to the target's draft entity; in the
	 * draft entity itself, the association is redirected.
	 */
	private void addDraftAssociations(ObjectNode entity, boolean isDraft) {
		ObjectNode elements = entity.with("elements");
		List<String> names = new ArrayList<>();
		elements.fieldNames().forEachRemaining(names::add);
		for (String name : names) {
			JsonNode target = elements.get(name).get("target");
			if (target != null && draftEntities.contains(target.asText())) {
				ObjectNode twin = elements.get(name).deepCopy();
				twin.put("target", target.asText() + DRAFTS);
				rename(twin.get("on"), name, name + DRAFTS);
				elements.set(name + DRAFTS, twin);
				if (isDraft) {
					((ObjectNode) elements.get(name)).put("target", target.asText() + DRAFTS);
				}
			}
		}
	}

	private static void rename(JsonNode on, String from, String to) {
		if (on == null) {
			return;
		}
		for (JsonNode token : on) {
			JsonNode ref = token.get("ref");
			if (ref != null && ref.size() > 1 && from.equals(ref.get(0).asText())) {
				((ArrayNode) ref).set(0, json.textNode(to));
			}
		}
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
