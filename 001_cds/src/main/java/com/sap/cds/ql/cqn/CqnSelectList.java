package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * Items selected along a path: an inline or an expand.
 */
public interface CqnSelectList extends CqnSelectListItem {

	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	boolean isInline();

	boolean isExpand();

	default CqnExpand asExpand() {
		return (CqnExpand) this;
	}

}
