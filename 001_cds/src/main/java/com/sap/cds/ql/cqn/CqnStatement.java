package com.sap.cds.ql.cqn;

/**
 * A select, insert, upsert, update or delete statement.
 */
public interface CqnStatement extends CqnToken {

	/**
	 * The path of the entity the statement reads or writes.
	 */
	CqnStructuredTypeRef ref();

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default boolean isInsert() {
		return this instanceof CqnInsert;
	}

	default boolean isUpsert() {
		return this instanceof CqnUpsert;
	}

	default boolean isUpdate() {
		return this instanceof CqnUpdate;
	}

	default boolean isDelete() {
		return this instanceof CqnDelete;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default CqnInsert asInsert() {
		return (CqnInsert) this;
	}

	default CqnUpsert asUpsert() {
		return (CqnUpsert) this;
	}

	default CqnUpdate asUpdate() {
		return (CqnUpdate) this;
	}

	default CqnDelete asDelete() {
		return (CqnDelete) this;
	}

}
