/*
 * Copies every field of the given JSON node into a map from enumeral name to its JSON; for
 * example, {low: {...}, high: {...}} gives two entries. It wraps that map, with the annotations,
 * name, base type and properties, in a CdsEnumTypeBuilder. Values are only converted when that
 * builder is built.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdsEnumTypeReader {
    
    private CdsEnumTypeReader() {
    }
    
    public static <T> CdsEnumTypeBuilder<T> read(JsonNode jsonType, List<CdsAnnotation<?>> annotations, String qualifiedName, 
            CdsBaseType baseType, Map<String, Object> properties) {

        Map<String, JsonNode> values = new HashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> fields = jsonType.fields(); fields.hasNext();) {
            String property = fields.next().getKey();
            JsonNode value = jsonType.get(property);
            values.put(property, value);

        }
        return new CdsEnumTypeBuilder<T>(annotations, qualifiedName, baseType, properties, values);
    }

}
