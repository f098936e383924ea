/*
 * Builds enum types. The builder keeps each enumeral's raw JSON by name, and every build creates a
 * fresh CdsEnumTypeImpl that converts those nodes into typed enumerals. Conversion reads each
 * enumeral's annotations. It takes the value from the val node, parsed with TokenParser for the
 * enum's base type, or from the enumeral's own name when val is absent.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEnumType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CdsEnumTypeBuilder<T> extends CdsSimpleTypeBuilder {

    private Map<String, JsonNode> values;
    
    public CdsEnumTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, CdsBaseType cdsType, Map<String, Object> properties, 
            Map<String, JsonNode> values) {
        super(annotations, qualifiedName, cdsType, properties);
        this.values = values;
    }

    @Override
    public CdsEnumType<T> build() {
        return new CdsEnumTypeImpl<>(annotations, qualifiedName, cdsType, properties, values);
    }
    
    private static class CdsEnumTypeImpl<T> extends CdsSimpleTypeImpl implements CdsEnumType<T> {

        /**
         * This is a HashMap, so enumerals() does not keep the declaration order.
         */
        private final Map<String, Enumeral<T>> values = new HashMap<>();

        private CdsEnumTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, CdsBaseType cdsType, Map<String, Object> properties, 
                Map<String, JsonNode> values) {
            super(annotations, qualifiedName, cdsType, properties);
            // This runs in the constructor, so the conversion is repeated on each build.
            values.forEach((key, value) -> {
                this.values.put(key, new CdsEnumeralImpl(CdsAnnotationReader.read(value), key, getVal(value, key, cdsType)));
            });
        }

        /**
         * For example, with {low: {val: 1}, high: {}}, low gets the parsed val and high gets the
         * string high. The casts are unchecked, so without val the value is a String whatever T
         * is.
         */
        private T getVal(JsonNode value, String defaultValue, CdsBaseType type) {
            JsonNode valNode = value.get("val");
            if (valNode != null) {
                return (T) TokenParser.value(valNode, type);
            }
            return (T) defaultValue;

        }

        @Override
        public Map<String, Enumeral<T>> enumerals() {
            return values;
        }

        private class CdsEnumeralImpl extends CdsAnnotatableImpl implements Enumeral<T> {

            private final String name;
            private final T value;

            private CdsEnumeralImpl(List<CdsAnnotation<?>> annotations, String name, T value) {
                super(annotations);
                this.name = name;
                this.value = value;
            }

            @Override
            public T value() {
                return value;
            }

            @Override
            public String name() {
                return name;
            }
        }

    }

}
