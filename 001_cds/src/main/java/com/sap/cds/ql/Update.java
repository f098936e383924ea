package com.sap.cds.ql;

import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.Function;

/**
 * A mutable update: the builder methods change this statement in place and return it.
 */
public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	static Update<StructuredType<?>> entity(CdsEntity entity) {
		return UpdateBuilder.entity(StructuredTypeImpl.structuredType(entity.getQualifiedName()));
	}

	/**
	 * Sets the data as the only entry.
	 */
	Update<T> data(Map<String, ?> data);

	/**
	 * Replaces the entries given so far.
	 */
	Update<T> entries(Iterable<? extends Map<String, ?>> entries);

	Update<T> where(CqnPredicate pred);

	Update<T> where(Function<T, CqnPredicate> pred);

	Update<T> matching(Map<String, ?> values);

	Update<T> byId(Object idValue);
}
