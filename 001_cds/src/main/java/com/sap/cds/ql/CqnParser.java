package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;

/**
 * Parses statements and predicates given as CQN JSON. Malformed input raises CqnSyntaxException.
 */
public interface CqnParser {

	CqnSelect select(String cqn);

	CqnInsert insert(String cqn);

	CqnUpsert upsert(String cqn);

	CqnUpdate update(String cqn);

	CqnDelete delete(String cqn);

	CqnPredicate predicate(String cqn);
}
