/*
 * Builds an arrayed type from a builder for its item type. That builder either comes with the
 * constructor or is supplied later through setItemsType when the reader creates the array without
 * it. build() builds the item type and caches the resulting immutable type, so repeated calls
 * return one instance.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CdsArrayedTypeBuilder extends CdsTypeBuilder<CdsArrayedType> {
	private CdsTypeBuilder<?> itemsType;
	private CdsArrayedType impl;

	public CdsArrayedTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName,
			CdsTypeBuilder<?> itemsType) {
		super(annotations, qualifiedName);
		this.itemsType = itemsType;
	}

	public CdsArrayedTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		this(annotations, qualifiedName, null);
	}

	/**
	 * Makes an unannotated array type with an empty qualified name and builds it at once.
	 */
	public static CdsArrayedType arrayedType(CdsTypeBuilder<?> itemsType) {
		return new CdsArrayedTypeBuilder(Collections.emptyList(), "", itemsType).build();
	}

	public void setItemsType(CdsTypeBuilder<?> type) {
		itemsType = type;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public CdsArrayedType build() {
		// itemsType must be set before the first build, because the two-argument constructor
		// leaves it null and it is dereferenced here.
		if (impl == null) {
			CdsType immutableType = itemsType.build();
			impl = new CdsArrayedTypeImpl(annotations, qualifiedName, immutableType);
		}
		return impl;
	}

	@Override
	public boolean isArrayed() {
		return true;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	private static class CdsArrayedTypeImpl extends CdsDefinitionImpl implements CdsArrayedType {

		private final CdsType itemsType;

		private CdsArrayedTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, CdsType itemsType) {
			super(annotations, qualifiedName);
			this.itemsType = itemsType;
		}

		@Override
		public CdsType getItemsType() {
			return itemsType;
		}
	}
}
