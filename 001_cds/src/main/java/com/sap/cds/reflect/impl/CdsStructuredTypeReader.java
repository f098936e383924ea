/*
 * Reads the elements of a structured CSN node into element builders and wraps them in a
 * CdsStructuredTypeBuilder. It takes members from "elements", or from "payload" when "elements" is
 * absent, in JSON field order. Each member is read by its own CdsElementReader under the path
 * "type.element". An invalid member is dropped and reported, so the other members are still
 * returned. readWithoutElements gives an annotated builder with no elements; callers add elements
 * later through addElements.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsStructuredTypeReader {
	private static final Logger logger = LoggerFactory.getLogger(CdsStructuredTypeReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsStructuredTypeReader.class);

	private CdsStructuredTypeReader() {
	}

	public static CdsStructuredTypeBuilder<CdsStructuredType> readWithoutElements(String qualifiedName, JsonNode jsonStructuredType) {
		return new CdsStructuredTypeBuilder<>(CdsAnnotationReader.read(jsonStructuredType), qualifiedName);
	}

	public static CdsStructuredTypeBuilder<CdsStructuredType> read(String qualifiedName, JsonNode jsonStructuredType, CdsModelBuilder model) {
		List<CdsElementBuilder<?>> elementList = readElementList(qualifiedName, jsonStructuredType, model);
		CdsStructuredTypeBuilder<CdsStructuredType> struct = new CdsStructuredTypeBuilder<>(CdsAnnotationReader.read(jsonStructuredType), qualifiedName);
		struct.addElements(elementList);
		return struct;
	}

	public static List<CdsElementBuilder<?>> readElementList(String qualifiedName, JsonNode jsonStructuredType, CdsModelBuilder model) {
		List<CdsElementBuilder<?>> elementList = new LinkedList<>();
		JsonNode jsonNode;
		// "elements" wins when both keys are present; with neither, the result is an empty list.
		if (jsonStructuredType.has("elements")) {
			jsonNode = jsonStructuredType.get("elements");
		} else if (jsonStructuredType.has("payload")){
			jsonNode = jsonStructuredType.get("payload");
		} else {
			return elementList;
		}

		Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
		while (fields.hasNext()) {
			String elementName = fields.next().getKey();
			try {
				elementList.add(readElement(qualifiedName, jsonNode, elementName, model));
			} catch (InvalidCsnException e) {
				String pathToElement = qualifiedName + "." + elementName;
				logger.debug(qualifiedName + ": ", e);
				issueCollector.error(pathToElement, e.getMessage());
			}
		}

		return elementList;
	}

	private static CdsElementBuilder<?> readElement(String pathToType, JsonNode elementsObject, String elementName, CdsModelBuilder model) {
		String pathToElement = pathToType + "." + elementName;
		JsonNode jsonObject = elementsObject.get(elementName);
		return new CdsElementReader(pathToElement, elementName, model).read(jsonObject);
	}
}
