package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsSimpleType extends CdsType {

	CdsBaseType getType();

	Class<?> getJavaType();

	/**
	 * A Boolean, Number or String default, or the marker "$now".
	 */
	Optional<Object> defaultValue();

	/**
	 * A type property such as length, precision, scale or default.
	 */
	<T> T get(String property);

	@Override
	default boolean isSimple() {
		return true;
	}
}
