/*
 * Reads unbound actions and functions from CSN in separate steps. The action and function builders
 * carry only annotations and a name. Parameters and the return type are read by their own methods,
 * and each type is resolved with CdsModelReader.findType first, falling back to readType with an
 * empty name. A parameter that fails with InvalidCsnException is skipped and reported, so the rest
 * are still read.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsUnboundActionAndFunctionReader {
	private static final Logger logger = LoggerFactory.getLogger(CdsUnboundActionAndFunctionReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsUnboundActionAndFunctionReader.class);


	private CdsUnboundActionAndFunctionReader() {
	}

	/**
	 * Parameters and return type are not attached here; readParameterList and readReturnType
	 * supply them.
	 */
	public static CdsActionBuilder readAction(String qualifiedName, JsonNode csn) {

		return new CdsActionBuilder(CdsAnnotationReader.read(csn), qualifiedName);
	}

	public static CdsFunctionBuilder readFunction(String qualifiedName, JsonNode csn) {
		return new CdsFunctionBuilder(CdsAnnotationReader.read(csn), qualifiedName);
	}



	public static List<CdsParameterBuilder> readParameterList(String name, JsonNode jsonStructuredType, CdsModelBuilder model) {
		List<CdsParameterBuilder> paramList = new LinkedList<>();
		// Without "params" the list is empty; otherwise parameters keep their JSON field order.
		if (jsonStructuredType.has("params")) {
			JsonNode params = jsonStructuredType.get("params");

			Iterator<Map.Entry<String, JsonNode>> fields = params.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> next = fields.next();
				String paramName = next.getKey();
				try {
					// orElseGet calls readType only when findType finds nothing, and it passes an
					// empty qualified name.
					CdsTypeBuilder<?> type = CdsModelReader.findType(next.getValue(), model).orElseGet(() -> CdsModelReader.readType("", next.getValue(), model));
					paramList.add(new CdsParameterBuilder(
							CdsAnnotationReader.read(next.getValue()),
							paramName,
							type
							));
				} catch (InvalidCsnException e) {
					String pathToElement = name + "." + paramName;
					logger.debug(pathToElement + ": ", e);
					issueCollector.error(pathToElement, e.getMessage());
				}
			}

			return paramList;
		}
		return paramList;
	}

	public static CdsTypeBuilder<?> readReturnType(JsonNode jsonStructuredType, CdsModelBuilder model) {
		if (jsonStructuredType.has("returns")) {
			JsonNode returns = jsonStructuredType.get("returns");
			return CdsModelReader.findType(returns, model).orElseGet(() -> CdsModelReader.readType("", returns, model));
		}
		// With no "returns", a function is rejected while an action yields null. The node must
		// then carry a "kind" field.
		if (jsonStructuredType.get("kind").asText().equalsIgnoreCase("function")) {
			throw new CdsException("Missing return type function. Please add the return type in the CDS model.");
		}
		return null;
	}
}
