package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

/**
 * A node of a CQN tree.
 */
public interface CqnToken extends JSONizable {

	/**
	 * Traverses this token post-order: the visitor sees the children before their parent.
	 */
	void accept(CqnVisitor visitor);

}
