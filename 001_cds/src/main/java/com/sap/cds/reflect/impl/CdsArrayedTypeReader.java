/*
 * Reads an arrayed type from CSN. The items node supplies the item type: CdsModelReader.findType
 * is used when it yields one, and otherwise the node is read inline under the array's own
 * qualified name. readWithoutType leaves the item type for setItemsType.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;

public class CdsArrayedTypeReader {

	public static CdsArrayedTypeBuilder read(String qualifiedName, JsonNode csn, CdsModelBuilder model) {
		JsonNode items = csn.get("items");
		CdsTypeBuilder<?> type = CdsModelReader.findType(items, model)
				.orElseGet(() -> CdsModelReader.readType(qualifiedName, items, model));
		return new CdsArrayedTypeBuilder(CdsAnnotationReader.read(csn), qualifiedName, type);
	}
	
	public static CdsArrayedTypeBuilder readWithoutType(String qualifiedName, JsonNode csn) {
		return new CdsArrayedTypeBuilder(CdsAnnotationReader.read(csn), qualifiedName);
	}
}
