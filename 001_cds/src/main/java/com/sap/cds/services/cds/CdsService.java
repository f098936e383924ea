package com.sap.cds.services.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.Service;

import java.util.Map;

/**
 * A CDS service that exposes data based on an underlying database system to an
 * application. Interface definition of a CDS service. The interface is kept
 * deliberately simple but extensive to cover a majority of CRUD-based use
 * cases. Interface might be extended in the development of methods for more
 * convenience.
 */
public interface CdsService extends Service {

	/**
	 * These names are the EventName values of the matching Cds event contexts.
	 */
	String EVENT_CREATE = "CREATE";
	String EVENT_READ = "READ";
	String EVENT_UPDATE = "UPDATE";
	String EVENT_DELETE = "DELETE";
	String EVENT_UPSERT = "UPSERT";

	/**
	 * Values bind to the statement's parameters: varargs as a list, a Map by name. An Iterable of
	 * maps gives several value sets for one update or delete.
	 */
	Result run(CqnSelect query, Object... values);

	Result run(CqnSelect query, Map<String, Object> values);

	Result run(CqnInsert insert);

	Result run(CqnUpsert upsert);

	Result run(CqnUpdate update, Object... values);

	Result run(CqnUpdate update, Map<String, Object> values);

	Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets);

	Result run(CqnDelete delete, Object... values);

	Result run(CqnDelete delete, Map<String, Object> values);

	Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets);

}
