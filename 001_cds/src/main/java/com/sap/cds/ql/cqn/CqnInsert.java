/*
 * An insert statement; a visitor is given only the statement, not its entries.
 */
package com.sap.cds.ql.cqn;

public interface CqnInsert extends CqnXsert {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
