package com.sap.cds;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;

import java.util.Map;

/**
 * Defines the API to access the CDS data store.
 */
public interface CdsDataStore {

	/**
	 * Executes a CQN SELECT statement against the data store.
	 * <p>
	 * The list of provided {@code parameterValues} depend on the statements use of parameters. 
	 * They are associated with the parameter indices from <b>left</b> to <b>right</b> (CQN <i>AST</i>) . 
	 * <p>
	 * Example: 
	 * <pre>
	 * {@code
	 * 	
	 * 	CqnSelect selectBooksByIdDescr = Select.from(Books.class).where(b -> 
	 *															b.get("ID").eq().param().and(
	 *																b.get("Description").eq().param()
	 *															)
	 *														);
	 *
	 *	dataStore.execute(selectBooksByIdDescr, 123, "HowTo-Book");
	 * }
	 * </pre>
	 * 
	 * @param select a CQN SELECT statement which can be executed against the data store.
	 * @param parameterValues the values to replace parameter placeholders in the query.
	 * @return the query result.
	 */
	Result execute(CqnSelect select, Object ... parameterValues);

	/**
	 * Executes a CQN SELECT statement against the data store.
	 * <p>
	 * The list of provided {@code parameterValues} depend on the statements use of named
	 * parameters. They are associated with corresponding parameter names; the corresponding names
	 * must be exactly matched.
	 * <p>
	 * Example: 
	 * <pre>
	 * {@code
	 * 	
	 * 	CqnSelect selectBooksByIdDescr = Select.from(Books.class).where(b -> 
	 *															b.get("ID").eq().param("id").and(
	 *																b.get("Description").eq().param("descr")
	 *															)
	 *														);
	 *
	 *	Map<String, Object> params = new HashMap<>();
	 *	params.put("id", 123);
	 *	params.put("descr", "HowTo-Book");
	 *
	 *	dataStore.execute(selectBooksByIdDescr, params);
	 * }
	 * </pre>
	 * 
	 * @param select a CQN SELECT statement which can be executed against the data store.
	 * @param parameterAndValues a map relating the statements parameter names and the corresponding
	 *		 values.
	 * @return the query result.
	 */
	Result execute(CqnSelect select, Map<String, Object> parameterAndValues);

	/**
	 * Executes a CQN INSERT statement against the data store with data provided via
	 * {@linkplain CqnInsert#entries()}.
	 * <pre>
	 * {@code
	 * 	CdsDataStore cdsDataStore;
	 *
	 *	CqnInsert insert = Insert.into(Books.class)
	 *										.columns(
	 *											"ID",  "Title",		   "author_ID"
	 *										)
	 *										.values(
	 *											123L, "Test Book",   456L
	 *										);
	 *
	 *	Result result = cdsDataStore.execute(insert);
	 * }
	 * </pre>
	 * 
	 * @param insert a CQN INSERT statement which can be executed against the data store.
	 * @return the query result.
	 */
	Result execute(CqnInsert insert);

	/**
	 * Executes a CQN UPSERT statement against the data store with data provided via
	 * {@linkplain CqnUpsert#entries()}.
	 * <pre>
	 * {@code
	 * 	CdsDataStore cdsDataStore;
	 *
	 *	CqnUpsert upsert = Upsert.into(Books.class)
	 *										.columns(
	 *											"ID",  "Title",		   "author_ID"
	 *										)
	 *										.values(
	 *											123L, "Test Book",   456L
	 *										);
	 *
	 *	Result result = cdsDataStore.execute(upsert);
	 * }
	 * </pre>
	 * 
	 * @param upsert a CQN UPSERT statement which can be executed against the data store.
	 * @return the query result.
	 */
	Result execute(CqnUpsert upsert);

	/**
	 * Executes a CQN UPDATE statement against the data store.
	 * <p>
	 * The list of provided {@code parameterValues} depend on the statements use of parameters. 
	 * They are associated with the parameter indices from <b>left</b> to <b>right</b> (CQN <i>AST</i>) . 
	 * <pre>
	 * {@code
	 * 	CqnUpdate upd = Update.entity(Employee.class)
	 *						.data(Employees.BANK_ACCOUNT, "22000887878")
	 *						.where(b -> b.get(Employees.ID).eq(123));
	 *
	 *	Result result = dataStore.execute(upd);
	 * }
	 * </pre>
	 * 
	 * @param update a CQN UPDATE statement which can be executed against the data store.
	 * @param parameterValues the values to replace parameter placeholders in the query.
	 * @return the query result.
	 */
	Result execute(CqnUpdate update, Object ... parameterValues);

	/**
	 * Executes a CQN UPDATE statement against the data store.
	 * <p>
	 * The list of provided {@code parameterValues} depend on the statements use of named
	 * parameters. They are associated with corresponding parameter names; the corresponding names
	 * must be exactly matched.
	 * <pre>
	 * {@code
	 * 	CqnUpdate upd = Update.entity(Employee.class)
	 *						.data(Employees.BANK_ACCOUNT, "22000887878")
	 *						.where(b -> b.get(Employees.ID).eq().param("id"));
	 *
	 *	Map<String, Object> params = new HashMap<>();
	 * 	params.put("id", 123);
	 * 	
	 *	Result result = dataStore.execute(upd, params);
	 * }
	 * </pre>
	 * 
	 * @param update a CQN UPDATE statement which can be executed against the data store.
	 * @param parameterAndValues a map relating the statements parameters and the corresponding
	 *		 values.
	 * @return the query result.
	 */
	Result execute(CqnUpdate update, Map<String, Object> parameterAndValues);

	/**
	 * Executes a CQN UPDATE statement against the data store.
	 * <p>
	 * The entries of the provided {@code parameterValues} are passed separately for each UPDATE. 
	 * <pre>
	 * {@code
	 * 	CqnUpdate upd = Update.entity(Employee.class)
	 *						.data(Employees.BANK_ACCOUNT, "22000887878")
	 *						.where(b -> b.get(Employees.ID).eq().param("id"));
	 *
	 *	List<Map<String, Object>> paramValues = new ArrayList<>();
	 *	Map<String, Object> paramValues1 = new HashMap<>();
	 * 	paramValues1.put("id", 123);
	 * 	paramValues.add(paramValues1);
	 *
	 *	Result result = dataStore.execute(upd, paramValues);
	 * }
	 * </pre>
	 * 
	 * @param update a CQN UPDATE statement which can be executed against the data store.
	 * @param parameterValues the values to replace parameter placeholders in the query.
	 * @return the query result.
	 */
	Result execute(CqnUpdate update, Iterable<Map<String, Object>> parameterValues);

	/**
	 * Executes a CQN DELETE statement against the data store.
	 * <p>
	 * The list of provided {@code parameterValues} depend on the statements use of parameters. 
	 * They are associated with the parameter indices from <b>left</b> to <b>right</b> (CQN <i>AST</i>) . 
	 * <pre>
	 * {@code
	 * 	CqnDelete del = Delete.from(Customer.class)
	 *							.where(b -> b.get(Customer.ID).eq(123));
	 *
	 *	Result result = dataStore.execute(del);
	 * }
	 * </pre>
	 * 
	 * @param delete a CQN DELETE statement which can be executed against the data store.
	 * @param parameterValues the values to replace parameter placeholders in the query.
	 * @return the query result.
	 */
	Result execute(CqnDelete delete, Object ... parameterValues);

	/**
	 * Executes a CQN DELETE statement against the data store.
	 * <p>
	 * The list of provided {@code parameterValues} depend on the statements use of named
	 * parameters. They are associated with corresponding parameter names; the corresponding names
	 * must be exactly matched.
	 * <pre>
	 * {@code
	 * 	CqnDelete del = Delete.from(Customer.class)
	 *							.where(b -> b.get(Customer.ID).eq().param("id"));
	 *	
	 *	Map<String, Object> params = new HashMap<>();
	 * 	params.put("id", 123);
	 * 	
	 *	Result result = dataStore.execute(del, params);
	 * }
	 * </pre>
	 * 
	 * @param delete a CQN DELETE statement which can be executed against the data store.
	 * @param parameterMap a map relating the statements parameter names and the corresponding values.
	 * @return the query result.
	 */
	Result execute(CqnDelete delete, Map<String, Object> parameterMap);

	/**
	 * Executes a CQN DELETE statement against the data store.
	 * <p>
	 * The entries of the provided {@code parameterValues} are passed separately for each DELETE. 
	 * <pre>
	 * {@code
	 * 	CqnDelete del = Delete.from(Customer.class)
	 *							.where(b -> b.get(Customer.ID).eq().param("id"));
	 *
	 *	List<Map<String, Object>> paramValues = new ArrayList<>();
	 *	Map<String, Object> paramValue1 = new HashMap<>();
	 *	paramValue1.put("id", 123);
	 *	paramValues.add(paramValue1);
	 *
	 *	Result result = dataStore.execute(del, paramValues);
	 * }
	 * </pre>
	 * 
	 * @param delete a CQN DELETE statement which can be executed against the data store.
	 * @param parameterValues the values to replace parameter placeholders in the query.
	 * @return the query result.
	 */
	Result execute(CqnDelete delete, Iterable<Map<String, Object>> parameterValues);

	/**
	 * Returns the session context of this data store.
	 * 
	 * @return the session context.
	 * @see #setSessionContext(SessionContext)
	 */
	SessionContext getSessionContext();

	/**
	 * Sets the session context of this data store.
	 * 
	 * @param context the session context
	 * @see #getSessionContext()
	 */
	void setSessionContext(SessionContext context);
}
