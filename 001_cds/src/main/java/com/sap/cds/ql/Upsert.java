/*
 * Creates an upsert through XsertBuilder for an entity or a ref, then collects the rows to write
 * as maps of element names to values.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;

public interface Upsert extends CqnUpsert {

	static Upsert into(CdsEntity entity) {
		// Only the entity's qualified name reaches the builder, wrapped as a structured type.
		return XsertBuilder.upsert(StructuredTypeImpl.structuredType(entity.getQualifiedName()));
	}

	static Upsert into(CqnStructuredTypeRef ref) {
		return XsertBuilder.upsert(ref);
	}

	/**
	 * Replaces the entries given so far.
	 */
	Upsert entries(Iterable<? extends Map<String, ?>> entries);

	Upsert entry(Map<String, ?> entry);

	Upsert entry(String key, Object value);
}
