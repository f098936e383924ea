/*
 * Turns one JSON type node into a simple-type or enum-type builder. It walks every field of the
 * node once: it records length, precision, scale and a normalized default into a property map,
 * notes whether "kind" is "type" and whether an "enum" is present, and skips fields read
 * elsewhere. Non-annotation keys it does not know are reported to the issue collector rather than
 * failing. Array types are unwrapped to their "items" node first.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CdsSimpleTypeReader {
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsSimpleTypeReader.class);

	private CdsSimpleTypeReader() {
	}

	public static CdsTypeBuilder<CdsSimpleType> read(String qualifiedName, JsonNode jsonType) {
		// Arrayed types are read as their item type under the same name, recursing through nested
		// "items".
		if (jsonType.has("items")) {
			jsonType = jsonType.get("items");
			return read(qualifiedName, jsonType);
		}
		// The node must carry a "type" field; its text also becomes the qualified name unless this
		// is a type definition.
		String type = jsonType.get("type").asText();

		Iterator<Map.Entry<String, JsonNode>> fields = jsonType.fields();
		Map<String, Object> properties = new HashMap<>();
		boolean isTypeDefinition = false;
		boolean isEnum = false;

		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> next = fields.next();
			String property = next.getKey();
			JsonNode value = jsonType.get(property);
			switch (property) {
				case "type":
				case "key":
				case "virtual":
				case "cardinality":
				case "on":
				case "value":
				case "foreignKeys":
				case "keys":
				case "redirected":
				case "origin":
				case "notNull":
				case "cds.localized":
				case "localized":
				case "$inferred":
				case "target":
					break;
				case "enum":
					isEnum = true;
					break;
				case "length":
				case "precision":
				case "scale":
					// Stored as int, so a length of 100 becomes Integer 100.
					properties.put(property, value.asInt());
					break;
				case "kind":
					// Only kind "type" keeps the given name; otherwise the name is replaced below,
					// so an element typed cds.String gets the qualified name "cds.String".
					isTypeDefinition = value.asText().equals("type");
					break;
				case "default":
					properties.put(property, defaultValue(value));
					break;
				default:
					if (!CdsAnnotationReader.isAnnotation(property)) {
						issueCollector.unrecognized(qualifiedName, "The type '%s' contains an unrecognized property '%s'.", qualifiedName, property);
					}
			}
		}

		CdsBaseType baseType = CdsBaseType.cdsType(type);
		if (!isTypeDefinition) {
			qualifiedName = type;
		}
		if (isEnum) {
			// Enum types reuse the same annotations and collected properties, with the enum node
			// passed separately.
			return CdsEnumTypeReader.read(jsonType.get("enum"), CdsAnnotationReader.read(jsonType), qualifiedName, baseType, properties);
		}
		return new CdsSimpleTypeBuilder(CdsAnnotationReader.read(jsonType), qualifiedName, baseType, properties);
	}

	/**
	 * Normalizes a CSN default: {"val": true} gives Boolean true, {"val": 5} gives the number 5,
	 * {"val": "x"} gives "x", and {"ref": ["$now"]} gives "$now". A null or object val, or any
	 * other ref, falls through to the exception.
	 */
	private static Object defaultValue(JsonNode value) {
		if (value.has("val")) {
			JsonNode val = value.get("val");
			if (val.isBoolean()) {
				return val.asBoolean();
			} else if (val.isNumber()) {
				return val.numberValue();
			} else if (val.isTextual()) {
				return val.asText();
			}
		} else if (isNow(value)) {
			return "$now";

		}
		throw unexpectedDefault(value);
	}

	private static boolean isNow(JsonNode value) {
		if (value.has("ref")) {
			// Only the first ref segment is checked, case-insensitively, so ["$NOW"] also counts.
			String root = value.get("ref").get(0).asText();
			if ("$now".equalsIgnoreCase(root)) {
				return true;
			}
		}
		return false;
	}

	private static RuntimeException unexpectedDefault(JsonNode value) {
		return new IllegalStateException("Unexpected default value: " + value.asText());
	}

}
