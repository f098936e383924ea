/*
 * Builds simple (scalar) CDS type definitions from annotations, a qualified name, a base type and
 * a property map. build() creates the CdsSimpleTypeImpl on first call and returns that same cached
 * instance afterwards. The static factories either return a builder or go straight to a built
 * type, and one shared undefined type with a null base type is kept for reuse. The nested
 * implementation copies the properties into its own map and reads the default value and other
 * facets from it by key.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CdsSimpleTypeBuilder extends CdsTypeBuilder<CdsSimpleType> {
	/**
	 * Built once at class load with a null base type, so its getJavaType() yields Object.class and
	 * isSimpleType(...) matches only null.
	 */
	private static final CdsSimpleType UNDEFINED = new CdsSimpleTypeBuilder(Collections.emptyList(), "undefined", null,
			Collections.emptyMap()).build();

	protected final CdsBaseType cdsType;
	protected final Map<String, Object> properties = new HashMap<>();
	private CdsSimpleType impl;

	public CdsSimpleTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, CdsBaseType cdsType, Map<String, Object> properties) {
		super(annotations, qualifiedName);
		this.cdsType = cdsType;
		// putAll copies the entries, so later changes to the caller's map do not reach this
		// builder.
		this.properties.putAll(properties);
	}

	/**
	 * Uses the base type's CDS name as qualified name, and builds a fresh instance on every call;
	 * nothing is cached across calls.
	 */
	public static CdsSimpleType simpleType(CdsBaseType type) {
		return new CdsSimpleTypeBuilder(Collections.emptyList(), type.cdsName(), type, Collections.emptyMap()).build();
	}

	public static CdsSimpleType undefinedType() {
		return UNDEFINED;
	}

	public static CdsSimpleTypeBuilder simpleType(String name, CdsBaseType type) {
		return new CdsSimpleTypeBuilder(Collections.emptyList(), name, type, Collections.emptyMap());
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public String toString() {
		return qualifiedName + " : " + cdsType;
	}

	@Override
	public CdsSimpleType build() {
		// Cached after the first call, and the impl copies the properties, so changes to this
		// builder's map after the first build are not seen by the returned type.
		if (impl == null) {
			impl = new CdsSimpleTypeImpl(annotations, qualifiedName, cdsType, properties);
		}
		return impl;
	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	protected static class CdsSimpleTypeImpl extends CdsDefinitionImpl implements CdsSimpleType {
		private final CdsBaseType cdsType;
		private final Map<String, Object> properties = new HashMap<>();

		protected CdsSimpleTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName,
				CdsBaseType cdsType, Map<String, Object> properties) {
			super(annotations, qualifiedName);
			this.cdsType = cdsType;
			this.properties.putAll(properties);
		}

		@Override
		public CdsBaseType getType() {
			return cdsType;
		}

		@Override
		public Class<?> getJavaType() {
			return cdsType != null ? cdsType.javaType() : Object.class;
		}

		@Override
		public Optional<Object> defaultValue() {
			// The "default" entry is filled by the reader; when the key is absent the result is
			// empty.
			return Optional.ofNullable(properties.get("default"));
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String property) {
			// Unchecked cast: asking for the wrong T surfaces as a ClassCastException at the
			// caller's assignment, not here.
			return (T) properties.get(property);
		}

		@Override
		public String toString() {
			return getQualifiedName() + " : " + cdsType;
		}

		@Override
		public boolean isSimpleType(CdsBaseType baseType) {
			// Compares by reference, so a null base type matches only null.
			return this.cdsType == baseType;
		}

	}

}
