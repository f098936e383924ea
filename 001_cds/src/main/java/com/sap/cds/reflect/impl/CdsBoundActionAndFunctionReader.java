package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the bound actions and functions of an entity, which CSN lists together under "actions".
 * Parameters and return types are added later by the model reader.
 */
public class CdsBoundActionAndFunctionReader {

	private final List<CdsActionBuilder> actions = new ArrayList<>();
	private final List<CdsFunctionBuilder> functions = new ArrayList<>();

	public CdsBoundActionAndFunctionReader(JsonNode entityCsn) {
		if (entityCsn.has("actions")) {
			Iterator<Map.Entry<String, JsonNode>> fields = entityCsn.get("actions").fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> next = fields.next();
				JsonNode kind = next.getValue().get("kind");
				if (kind != null && "function".equals(kind.asText())) {
					functions.add(new CdsFunctionBuilder(CdsAnnotationReader.read(next.getValue()), next.getKey()));
				} else {
					actions.add(new CdsActionBuilder(CdsAnnotationReader.read(next.getValue()), next.getKey()));
				}
			}
		}
	}

	public List<CdsActionBuilder> getActions() {
		return actions;
	}

	public List<CdsFunctionBuilder> getFunctions() {
		return functions;
	}
}
