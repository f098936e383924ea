/*
 * Accumulates an entity's definition, its optional view query, its bound actions and functions and
 * its parameters, and builds them once into a CdsEntityImpl. create parses the query text into a
 * CqnSelect. The readers then add actions, functions and parameters through the package-private
 * add methods before build is called. build caches its result, so every later call returns the
 * same entity, and additions made after the first build do not reach it.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsEntityBuilder extends CdsStructuredTypeBuilder<CdsEntity> {

    private static final Logger logger = LoggerFactory.getLogger(CdsEntityBuilder.class);

    private final boolean isAbstract;
    /**
     * Parsed view query, or null when none was given or parsing failed. The built entity counts as
     * a view only when this is non-null.
     */
    private final CqnSelect query;
    /**
     * Keyed by action name; adding a second action with the same name replaces the first.
     */
    private final Map<String, CdsActionBuilder> actions = new HashMap<>();
    private final Map<String, CdsFunctionBuilder> functions = new HashMap<>();
    private final List<CdsParameter> params = new ArrayList<>();
    /**
     * Cached result of build; null until the first call.
     */
    private CdsEntityImpl impl;

    private CdsEntityBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, boolean isAbstract,
            CqnSelect query) {
        super(annotations, qualifiedName);
        this.isAbstract = isAbstract;
        this.query = query;
    }

    public static CdsEntityBuilder create(String qualifiedName, List<CdsAnnotation<?>> annotations, boolean isAbstract,
            String query) {
        CqnSelect select = null;
        if (query != null) {
            try {
                select = Select.cqn(query);
            } catch (RuntimeException e) {
                logger.warn(String.format(
                        "The view %s has an unrecognized query definition: %s - Detailed error message: %s",
                        qualifiedName, query, e));
            }
        }
        return new CdsEntityBuilder(annotations, qualifiedName, isAbstract, select);
    }

    public boolean isAbstract() {
        return this.isAbstract;
    }

    public Stream<CdsActionBuilder> actions() {
        return actions.values().stream();
    }

    void addAction(CdsActionBuilder action) {
        actions.put(action.getName(), action);
    }

    void addActions(List<CdsActionBuilder> actions) {
        actions.forEach(this::addAction);
    }

    public Stream<CdsFunctionBuilder> functions() {
        return functions.values().stream();
    }

    void addFunction(CdsFunctionBuilder function) {
        functions.put(function.getName(), function);
    }

    void addFunctions(List<CdsFunctionBuilder> functions) {
        functions.forEach(this::addFunction);
    }

    void addParams(List<CdsParameter> params) {
        params.forEach(this.params::add);
    }

    @Override
    public CdsEntity build() {
        if (impl == null) {
            // impl is assigned before the elements, actions and functions are filled in. A build
            // call reached during that filling therefore returns this same instance instead of
            // constructing a second one.
            impl = new CdsEntityImpl(annotations, qualifiedName, isAbstract(), query, params, elements);
            // Elements are added through the inherited putElements on the new instance.
            putElements(impl);
            // Each action and function builder is built here and stored under its name in the
            // entity's own maps.
            actions.forEach((n, ab) -> {
                impl.actions.put(ab.getName(), ab.build());
            });
            functions.forEach((n, fb) -> {
                impl.functions.put(fb.getName(), fb.build());
            });
        }

        return impl;

    }

    private static class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {

        private final boolean isAbstract;
        private final CqnSelect query;
        private final List<CdsParameter> params;
        private final Map<String, CdsAction> actions = new HashMap<>();
        private final Map<String, CdsFunction> functions = new HashMap<>();

        private CdsEntityImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName,
                boolean isAbstract, CqnSelect query, List<CdsParameter> params,
                Collection<CdsElementBuilder<?>> elements) {
            super(annotations, qualifiedName);
            this.isAbstract = isAbstract;
            this.query = query;
            this.params = params;
        }

        @Override
        public boolean isAbstract() {
            return this.isAbstract;
        }

        @Override
        public boolean isView() {
            return query != null;
        }

        @Override
        public boolean isProjection() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<CqnSelect> query() {
            return Optional.ofNullable(query);
        }

        @Override
        public Stream<CdsParameter> params() {
            return params.stream();
        }

        @Override
        public Stream<CdsAction> actions() {
            return actions.values().stream();
        }

        @Override
        public CdsAction getAction(String name) {
            // An unknown name throws the exception supplied by noSuchElement, which names the
            // kind, the name and this entity; findAction returns an empty Optional instead.
            return findAction(name).orElseThrow(noSuchElement("action", name, getQualifiedName()));
        }

        @Override
        public Optional<CdsAction> findAction(String name) {
            return Optional.ofNullable(actions.get(name));
        }

        @Override
        public Stream<CdsFunction> functions() {
            return functions.values().stream();
        }

        @Override
        public CdsFunction getFunction(String name) {
            // Same lookup rule as getAction, applied to functions.
            return findFunction(name).orElseThrow(noSuchElement("function", name, getQualifiedName()));
        }

        @Override
        public Optional<CdsFunction> findFunction(String name) {
            return Optional.ofNullable(functions.get(name));
        }
    }
}
