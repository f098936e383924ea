/*
 * Gathers a function's parameter builders and optional return type builder, and builds a
 * CdsFunctionImpl once, caching it. The first build builds every parameter into a new list, copies
 * it into the function and builds the return type if one was set. Later calls return the cached
 * function, so parameters or return types added afterwards are ignored.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class CdsFunctionBuilder extends CdsDefinitionBuilder<CdsFunction> {

    private final List<CdsParameterBuilder> parameters = new ArrayList<>();
    private CdsTypeBuilder<?> returnType;
    /**
     * Null until the first build.
     */
    private CdsFunctionImpl impl = null;

    public CdsFunctionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
        super(annotations, qualifiedName);
    }

    @Override
    public CdsFunction build() {

        if (impl == null) {
            // Parameters are built in the order they were added.
            List<CdsParameter> immutableParameters = new ArrayList<>();
            parameters.forEach((p) -> {
                immutableParameters.add(p.build());
            });
            impl = new CdsFunctionImpl(annotations, qualifiedName, immutableParameters);
            if (returnType != null) {
                // The return type is set after construction, so the field is not final. Without a
                // return type builder, getReturnType returns null.
                impl.returnType = returnType.build();
            }
        }

        return impl;
    }

    void addParameter(CdsParameterBuilder para) {
        parameters.add(para);
    }

    void addParameters(List<CdsParameterBuilder> params) {
        params.forEach(this::addParameter);
    }

    void setReturnType(CdsTypeBuilder<?> returnType) {
        this.returnType = returnType;
    }

    private static class CdsFunctionImpl extends CdsDefinitionImpl implements CdsFunction {

        private final List<CdsParameter> parameters = new ArrayList<>();
        private CdsType returnType;

        private CdsFunctionImpl(List<CdsAnnotation<?>> annotations, String qualifiedName, List<CdsParameter> parameters) {
            super(annotations, qualifiedName);
            this.parameters.addAll(parameters);
        }

        @Override
        public Stream<CdsParameter> parameters() {
            return parameters.stream();
        }

        @Override
        public CdsType getReturnType() {
            return returnType;
        }
    }
}
