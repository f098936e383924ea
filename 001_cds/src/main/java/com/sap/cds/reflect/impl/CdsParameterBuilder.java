/*
 * Holds a parameter's name, annotations and type builder, and turns them into a read-only
 * CdsParameter on build. The type stays a builder until build, so it can still be completed after
 * the parameter is created. The built object only exposes getters for the values fixed at
 * construction.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.List;

public class CdsParameterBuilder extends CdsAnnotableBuilder<CdsParameter> {

    private final String name;

    private final CdsTypeBuilder<?> type;

    public CdsParameterBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<?> type) {
        super(annotations);
        this.name = name;
        this.type = type;
    }

    @Override
    public CdsParameter build() {
        // The type builder is built on every call, so each built parameter gets its own type
        // instance.
        return new CdsParameterImpl(annotations,
                                    getName(),
                                    type.build());
    }

    public String getName() {
        return name;
    }

    /**
     * Built result: its name and type are set once in the constructor and exposed read-only.
     */
    private static class CdsParameterImpl extends CdsAnnotatableImpl implements CdsParameter {
        private final String name;

        private final CdsType type;

        private CdsParameterImpl(Collection<CdsAnnotation<?>> annotations,
                                 String name,
                                 CdsType type) {
            super(annotations);
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public CdsType getType() {
            return type;
        }
    }
}
