/*
 * Collects the parameter builders and optional return type of an action while a model is read. The
 * first build() turns them into an immutable CdsAction, and later calls reuse that instance.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsActionBuilder extends CdsDefinitionBuilder<CdsAction>{

	private final List<CdsParameterBuilder> parameters = new ArrayList<>();
	private CdsTypeBuilder<?> returnType = null;
	private CdsActionImpl impl = null;
	
	public CdsActionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		super(annotations, qualifiedName);
	}

	/**
	 * impl is assigned before the parameters and return type are built, so a re-entrant build()
	 * during those calls gets the same instance. Parameters or a return type added after the first
	 * build never reach it. A parameter p of action S.act is dropped when toBeIgnored("S.act.p")
	 * is true.
	 */
	@Override
	public CdsAction build() {
		if (impl == null) {
			impl = new CdsActionImpl(annotations, qualifiedName);
			parameters.stream()
				.filter((pb) -> !pb.toBeIgnored(qualifiedName+"."+pb.getName()))
				.forEach((p) -> impl.parameters.add(p.build()));
			// Without a return type the field stays null, and returnType() reports
			// Optional.empty().
			if (returnType != null) {
				impl.returnType = returnType.build();
			}				
		}
		return impl;
	}

	void addParameter(CdsParameterBuilder p) {
		parameters.add(p);
	}
	void addParameters(List<CdsParameterBuilder> params) {
		params.forEach(this::addParameter);
	}

	void setReturnType(CdsTypeBuilder<?> returnType) {
		this.returnType = returnType;
	}
	
	
	private static class CdsActionImpl extends CdsDefinitionImpl implements CdsAction {

		private final List<CdsParameter> parameters = new ArrayList<>();
		private CdsType returnType;

		private CdsActionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName) {
			super(annotations, qualifiedName);
		}

		@Override
		public Stream<CdsParameter> parameters() {
			return parameters.stream();
		}

		@Override
		public Optional<CdsType> returnType() {
			return Optional.ofNullable(returnType);
		}
		
	}
}
