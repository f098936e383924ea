/*
 * Turns the annotation properties of a CSN JSON object into annotation objects, passing each
 * property key as it stands and converting each JSON value to plain Java values with one shared
 * Jackson mapper.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdsAnnotationReader {

	private static final ObjectMapper jackson = new ObjectMapper();

	private CdsAnnotationReader() {
	}

	public static boolean isAnnotation(String propertyName) {
		return propertyName.startsWith("@");
	}

	/**
	 * Reads the "@" properties of a CSN object; structured values become maps and lists.
	 */
	public static List<CdsAnnotation<?>> read(JsonNode csn) {
		List<CdsAnnotation<?>> annotations = new ArrayList<>();
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		// Walks the object's properties in their stored order; properties whose names do not start
		// with @ are skipped.
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (isAnnotation(field.getKey())) {
				// Converting to Object yields Java values such as Map, List, String, Number or
				// Boolean, so callers need no Jackson types.
				Object value = jackson.convertValue(field.getValue(), Object.class);
				annotations.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(field.getKey(), value));
			}
		}
		return annotations;
	}
}
