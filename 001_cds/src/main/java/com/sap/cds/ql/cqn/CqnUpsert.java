/*
 * An upsert statement; traversal visits only itself, not its ref or entries.
 */
package com.sap.cds.ql.cqn;

public interface CqnUpsert extends CqnXsert {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
