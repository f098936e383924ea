package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A function call.
 */
public interface CqnFunc extends CqnValue {

	/**
	 * The function name as given.
	 */
	String func();

	List<CqnValue> args();

	/**
	 * The arguments are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
