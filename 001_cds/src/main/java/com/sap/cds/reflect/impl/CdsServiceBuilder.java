/*
 * Collects a service's entities, events, actions and functions as builders and turns them into a
 * CdsService. Each setter copies the given list. build then builds every child builder into new
 * lists and hands them to CdsServiceImpl, which copies them again and exposes each one only as a
 * stream. The reader in CdsModelReader creates service builders with just annotations and a name.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class CdsServiceBuilder extends CdsDefinitionBuilder<CdsService> {

    /**
     * The four lists stay null until their setters are called, and build iterates each of them, so
     * all four must be set before build.
     */
    private List<CdsEventBuilder> events;
    private List<CdsEntityBuilder> entities;
    private List<CdsFunctionBuilder> functions;
    private List<CdsActionBuilder> actions;

    public CdsServiceBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
        super(annotations, qualifiedName);
    }

    public void setEvents(List<CdsEventBuilder> events) {
        // Copied, so later changes to the caller's list do not change this builder.
        this.events = new ArrayList<>(events);
    }

    public void setEntities(List<CdsEntityBuilder> entities) {
        this.entities = new ArrayList<>(entities);
    }

    public void setFunctions(List<CdsFunctionBuilder> functions) {
        this.functions = new ArrayList<>(functions);
    }

    public void setActions(List<CdsActionBuilder> actions) {
        this.actions = new ArrayList<>(actions);
    }

    @Override
    public CdsService build() {
        List<CdsEntity> immutableEntities = new ArrayList<>();
        List<CdsEvent> immutableEvents = new ArrayList<>();
        List<CdsAction> immutableActions = new ArrayList<>();
        List<CdsFunction> immutableFunctions = new ArrayList<>();

        // Each call builds every child again, so two calls to build return services with distinct
        // child objects.
        entities.forEach(e -> immutableEntities.add(e.build()));
        events.forEach(e -> immutableEvents.add(e.build()));
        actions.forEach(a -> immutableActions.add(a.build()));
        functions.forEach(a -> immutableFunctions.add(a.build()));

        return new CdsServiceImpl(annotations,
                                  qualifiedName,
                                  immutableEvents,
                                  immutableEntities,
                                  immutableFunctions,
                                  immutableActions);
    }

    private static class CdsServiceImpl extends CdsDefinitionImpl implements CdsService {

        private final List<CdsEvent> events;
        private final List<CdsEntity> entities;
        private final List<CdsFunction> functions;
        private final List<CdsAction> actions;

        private CdsServiceImpl(Collection<CdsAnnotation<?>> annotations,
                               String qualifiedName,
                               List<CdsEvent> events,
                               List<CdsEntity> entities,
                               List<CdsFunction> functions,
                               List<CdsAction> actions) {
            super(annotations, qualifiedName);
            // Copied once more; the accessors return only streams, so callers cannot change these
            // lists.
            this.events = new ArrayList<>(events);
            this.entities = new ArrayList<>(entities);
            this.functions = new ArrayList<>(functions);
            this.actions = new ArrayList<>(actions);
        }

        @Override
        public boolean isAbstract() {
            // A service does not answer isAbstract; any call throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public Stream<CdsEvent> events() {
            return events.stream();
        }

        @Override
        public Stream<CdsEntity> entities() {
            return entities.stream();
        }

        @Override
        public Stream<CdsFunction> functions() {
            return functions.stream();
        }

        @Override
        public Stream<CdsAction> actions() {
            return actions.stream();
        }
    }
}
