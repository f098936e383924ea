/*
 * Reads an entity definition from CSN JSON into a CdsEntityBuilder with its annotations, abstract
 * flag, view query and bound actions and functions; elements are not added here. The nested
 * CdsParameterReader turns a params object into built parameters. It resolves each parameter type
 * through a caller-supplied finder and falls back to reading a simple type.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class CdsEntityReader {

    private CdsEntityReader() {
    }

    public static CdsEntityBuilder read(String qualifiedEntityName, JsonNode csn) {

        CdsEntityBuilder newEntity = CdsEntityBuilder.create(qualifiedEntityName, CdsAnnotationReader.read(csn),
                isAbstract(csn), getQuery(csn));

        CdsBoundActionAndFunctionReader actionsAndFunctions = new CdsBoundActionAndFunctionReader(csn);
        newEntity.addActions(actionsAndFunctions.getActions());
        newEntity.addFunctions(actionsAndFunctions.getFunctions());
        return newEntity;
    }

    private static String getQuery(JsonNode csn) {
        String query = null;
        if (csn.has("query")) {
            // The query node is serialized back to JSON text, which CdsEntityBuilder.create then
            // parses with Select.cqn.
            query = csn.get("query").toString();
        }
        return query;
    }

    private static boolean isAbstract(JsonNode csn) {
        // A missing abstract property means a concrete entity.
        if (csn.has("abstract")) {
            return csn.get("abstract").asBoolean();
        }
        return false;
    }

    public static class CdsParameterReader {

        /**
         * Returns an empty list when the definition has no params.
         */
        public static List<CdsParameter> read(String path, JsonNode csn,
                Function<String, Optional<CdsTypeBuilder<?>>> typeFinder) {

            if (csn.has("params")) {
                return getParameters(csn.get("params"), typeFinder);
            }
            return Collections.emptyList();
        }

        private static List<CdsParameter> getParameters(JsonNode jsonNode,
                Function<String, Optional<CdsTypeBuilder<?>>> typeFinder) {

            List<CdsParameter> paramList = new ArrayList<>();
            Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
            // Parameters are built in JSON field order. For example, {"p1": {"type":
            // "cds.String"}} yields one parameter p1, whose type comes from the finder or, if the
            // finder finds none, from CdsSimpleTypeReader.
            fields.forEachRemaining((field) -> {

                String paramName = field.getKey();
                String paramType = field.getValue().get("type").asText();
                Optional<CdsTypeBuilder<?>> type = typeFinder.apply(paramType);
                CdsTypeBuilder<?> cdsType = type.orElseGet(() -> CdsSimpleTypeReader.read(paramType, field.getValue()));
                List<CdsAnnotation<?>> annotations = CdsAnnotationReader.read(field.getValue());
                paramList.add(new CdsParameterBuilder(annotations, paramName, cdsType).build());
            });
            return paramList;
        }

    }
}
