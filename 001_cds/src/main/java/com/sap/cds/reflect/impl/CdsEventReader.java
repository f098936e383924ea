/*
 * Creates an event builder from a CSN node's annotations and adds the element builders that
 * CdsStructuredTypeReader.readElementList reads under the event's name.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;

public class CdsEventReader {

    private CdsEventReader() {
    }

    public static CdsEventBuilder read(String qualifiedName, JsonNode csn, CdsModelBuilder model) {

        CdsEventBuilder event = new CdsEventBuilder(CdsAnnotationReader.read(csn), qualifiedName);
        event.addElements(CdsStructuredTypeReader.readElementList(qualifiedName, csn, model));

        return event;
    }
}
