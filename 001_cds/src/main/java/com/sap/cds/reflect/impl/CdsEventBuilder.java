/*
 * Collects an event's element builders and builds a CdsEventImpl whose elements are built with the
 * event as their declaring definition. Each build creates a new event and new elements; the
 * builder's list is only read.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsEventBuilder extends CdsDefinitionBuilder<CdsEvent> {

    private final List<CdsElementBuilder<?>> elements = new ArrayList<>();

    public CdsEventBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
        super(annotations, qualifiedName);
    }

    void addElement(CdsElementBuilder<?> e) {
        elements.add(e);
    }

    void addElements(List<CdsElementBuilder<?>> elements) {
        elements.forEach(this::addElement);
    }

    @Override
    public CdsEvent build() {
        return new CdsEventImpl(annotations, qualifiedName, elements);
    }

    private static class CdsEventImpl extends CdsDefinitionImpl implements CdsEvent {

        private final Map<String, CdsElement> elements = new LinkedHashMap<>();

        private CdsEventImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName,
                List<CdsElementBuilder<?>> ebs) {
            super(annotations, qualifiedName);

            // Skips each element whose qualified path is flagged by toBeIgnored; for example,
            // my.Event plus .id gives my.Event.id. The remaining elements keep the list order in
            // the LinkedHashMap.
            ebs.stream()
                    .filter(e -> !e.toBeIgnored(getQualifiedName() + "." + e.getName()))
                    .forEach(eb -> {
                        // A repeated name replaces the earlier element but keeps its original
                        // position.
                        elements.put(eb.getName(), eb.build(this));
                    });
        }

        @Override
        public Stream<CdsElement> elements() {
            return elements.values().stream();
        }

        @Override
        public Optional<CdsElement> findElement(String name) {
            return Optional.ofNullable(elements.get(name));
        }

        @Override
        public CdsElement getElement(String name) {
            // An unknown name throws noSuchElement's exception; findElement gives an empty
            // Optional instead.
            return findElement(name).orElseThrow(CdsStructuredTypeBuilder.noSuchElement("element", name, getQualifiedName()));
        }
    }
}
