/*
 * Starts a mutable delete through DeleteBuilder from a ref, an entity or an entity name, then
 * narrows the rows it removes with a where clause, matching values or a key value.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.Function;

/**
 * A mutable delete: the builder methods change this statement in place and return it.
 */
public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	static Delete<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return DeleteBuilder.from(ref);
	}

	static Delete<StructuredType<?>> from(CdsEntity entity) {
		// Only the entity's qualified name reaches the builder, so this gives the same statement
		// as from(String) with that name.
		return DeleteBuilder.from(entity.getQualifiedName());
	}

	static Delete<StructuredType<?>> from(String entityName) {
		return DeleteBuilder.from(entityName);
	}

	Delete<T> where(CqnPredicate pred);

	Delete<T> where(Function<T, CqnPredicate> pred);

	Delete<T> matching(Map<String, ?> values);

	Delete<T> byId(Object idValue);
}
