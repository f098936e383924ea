/*
 * Collects the parts of a CDS element (name, annotations, a type or type builder, and the key,
 * virtual and not-null flags) and turns them into an immutable element tied to a declaring
 * definition. A reader or copy supplies the data, and the declaring builder calls build with its
 * already built definition. The inner class CdsElementImpl holds the result. The resolved type is
 * cached in the builder, so every element built from one builder shares the same type instance.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CdsElementBuilder<T extends CdsType> extends CdsAnnotableBuilder<CdsElement> {

    private String name;
    /**
     * Used only when no type has been set directly; build calls it the first time it needs a type.
     */
    private final CdsTypeBuilder<T> typeBuilder;
    /**
     * Resolved type. Once it is set, either directly or from typeBuilder, build reuses it instead
     * of building it again.
     */
    private T type;
    private final boolean isKey;
    private final boolean isVirtual;
    private final boolean isNotNull;
    private CdsDefinitionBuilder<?> declaringType;

    public CdsElementBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<T> typeBuilder, boolean isKey,
            boolean isVirtual, boolean isNotNull) {
        super(annotations);
        this.name = name;
        this.typeBuilder = typeBuilder;
        this.isKey = isKey;
        this.isVirtual = isVirtual;
        this.isNotNull = isNotNull;
    }

    public static <T extends CdsType> CdsElementBuilder<T> element(String name) {
        // Starts with no annotations, all flags false and no type builder, so build needs a type
        // given through type first.
        return new CdsElementBuilder<T>(Collections.emptyList(), name, null, false, false, false);
    }

    public static CdsElementBuilder<?> copy(CdsElement element) {
        // Copies the annotations into a new list and carries over the flags. The type is set
        // directly, so build takes that type rather than a type builder.
        List<CdsAnnotation<?>> annotations = element.annotations().collect(Collectors.toList());
        return new CdsElementBuilder<>(annotations, element.getName(), null, element.isKey(), element.isVirtual(),
                element.isNotNull()).type(element.getType());
    }

    public CdsElementBuilder<T> name(String name) {
        this.name = name;
        return this;
    }

    public CdsElementBuilder<T> type(T type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    void setDeclaringType(CdsDefinitionBuilder<?> declaringType) {
        // The first caller wins; later calls leave the declaring type unchanged.
        if (this.declaringType == null) {
            this.declaringType = declaringType;
        }
    }

    public CdsElement build(CdsDefinition declarator) {
        // Builds the type lazily, once. A second build reuses it, even for another declarator.
        if (type == null) {
            type = typeBuilder.build();
        }
        return new CdsElementImpl(annotations, this.name, this.type, this.isKey, this.isVirtual, this.isNotNull,
                declarator);
    }

    /**
     * Inner (non-static) so that it can use the builder's type parameter T for its type.
     */
    class CdsElementImpl extends CdsAnnotatableImpl implements CdsElement {
        private final String name;
        private final T type;
        private final boolean isKey;
        private final boolean isVirtual;
        private final boolean isNotNull;
        private final CdsDefinition declarator;

        public CdsElementImpl(Collection<CdsAnnotation<?>> annotations, String name, T type, boolean isKey,
                boolean isVirtual, boolean isNotNull, CdsDefinition declarator) {
            super(annotations);
            this.name = name;
            this.type = type;
            this.isKey = isKey;
            this.isVirtual = isVirtual;
            this.isNotNull = isNotNull;
            this.declarator = declarator;
        }
        @Override
        public String getName() {
            return name;
        }
        @SuppressWarnings("unchecked")
        @Override
        public <D extends CdsDefinition> D getDeclaringType() {
            return (D) declarator;
        }
        @Override
        public T getType() {
            return type;
        }
        @Override
        public boolean isKey() {
            return isKey;
        }
        @Override
        public boolean isVirtual() {
            return isVirtual;
        }
        @Override
        public boolean isUnique() {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean isNotNull() {
            return isNotNull;
        }
        @Override
        public String toString() {
            return name;
        }
    }
}
