/*
 * Turns one element's CSN JSON into a CdsElementBuilder. It resolves the type, reads the key,
 * virtual and notNull flags, and reports any property it does not know through the shared issue
 * collector. The type is first looked up with CdsModelReader.findType. It is read inline, under
 * this element's path, only when no named type is found.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.Map;

public class CdsElementReader {

    private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsElementReader.class);
    
    private final String pathToElement;
    private final String elementName;
    private final CdsModelBuilder model;

    public CdsElementReader(String pathToElement, String elementName, CdsModelBuilder model) {
        this.pathToElement = pathToElement;
        this.elementName = elementName;
        this.model = model;
    }

    @SuppressWarnings("unchecked")
    public CdsElementBuilder<?> read(JsonNode csn) {
        CdsTypeBuilder<?> type = CdsModelReader.findType(csn, model)
                .orElseGet(() -> CdsModelReader.readType(pathToElement, csn, model));
        // Flags absent from the JSON stay false. Present ones go through Jackson's asBoolean, so,
        // e.g., "key": true gives true.
        boolean isKey = false;
        boolean isVirtual = false;
        boolean notNull = false;
        for (Iterator<Map.Entry<String, JsonNode>> fields = csn.fields(); fields.hasNext();) {
            String property = fields.next().getKey();
            if ("key".equals(property)) {
                isKey = csn.get(property).asBoolean();
            } else if ("virtual".equals(property)) {
                isVirtual = csn.get(property).asBoolean();
            } else if ("notNull".equals(property)) {
                notNull = csn.get(property).asBoolean();
            } else if (!CdsAnnotationReader.isAnnotation(property)) {
                // Annotation keys were excluded above. The known CSN keys listed here are accepted
                // silently; only other keys are reported.
                switch(property) {
                case "type":
                case "length":
                case "precision":
                case "scale":
                case "origin":
                case "default":
                case "enum":
                case "cds.localized":
                case "localized":
                case "elements":
                case "indexNo":
                case "$inferred":
                case "value":
                case "on":
                case "target":
                case "cardinality":
                case "keys":
                case "items":
                    break;
                default:
                    // Reporting does not stop reading: the element is still built from the
                    // recognised parts.
                    issueCollector.unrecognized(pathToElement, "The element '%s' contains an unrecognized property '%s'.", pathToElement, property);
                }
            }
        }
        // This is a raw constructor call, hence the unchecked warning suppressed on read.
        return new CdsElementBuilder(CdsAnnotationReader.read(csn), elementName, type, isKey, isVirtual, notNull);
    }
}
