/*
 * Creates an insert through XsertBuilder for an entity or a ref, then collects the rows to insert
 * as maps of element names to values.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;

public interface Insert extends CqnInsert {

	static Insert into(CdsEntity entity) {
		// Only the entity's qualified name reaches the builder, wrapped as a structured type.
		return XsertBuilder.insert(StructuredTypeImpl.structuredType(entity.getQualifiedName()));
	}

	static Insert into(CqnStructuredTypeRef ref) {
		return XsertBuilder.insert(ref);
	}

	/**
	 * Replaces the entries given so far.
	 */
	Insert entries(Iterable<? extends Map<String, ?>> entries);

	Insert entry(Map<String, ?> entry);

	Insert entry(String key, Object value);
}
