package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.ParameterInfoFactory;

public class ParameterInfoFactoryImpl implements ParameterInfoFactory {

	/**
	 * No headers, no query parameters, no locale and no validity range.
	 */
	private static final ParameterInfo EMPTY = new ParameterInfo() {
	};

	public static ParameterInfo emptyParameterInfo() {
		return EMPTY;
	}

	/**
	 * Without parameters to copy from, the copy starts empty.
	 */
	@Override
	public ModifiableParameterInfo create(ParameterInfo copyFrom) {
		return new ModifiableParameterInfoImpl(copyFrom != null ? copyFrom : EMPTY);
	}

}
