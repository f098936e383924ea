/*
 * Runs CQN statements against a relational database over JDBC: prepare turns a statement into SQL
 * text plus ordered parameter accessors through a fresh JDBCDataSourceAdapter, and executeQuery or
 * executeUpdate later take a connection from the supplier, bind values with the database-specific
 * binder and run the SQL. Query results are mapped column by column into nested row maps, and a
 * per-row AssociationLoader resolves expands. Updates need an active transaction and a connection
 * that is not in auto-commit mode, and more than one value map goes through JDBC batching in
 * chunks of MAX_BATCH_SIZE. SQL errors become CDS exceptions, and update failures other than a
 * duplicate-key error on a single update mark the transaction rollback-only. setSessionContext
 * replaces the shared context and, on HANA only, pushes session values to the connection as client
 * info.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CdsException;
import com.sap.cds.CdsLockTimemoutException;
import com.sap.cds.ConstraintViolationException;
import com.sap.cds.ResultBuilder;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbType;
import com.sap.cds.impl.jdbc.ExceptionAnalyzer;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.transaction.TransactionManager;
import com.sap.cds.transaction.TransactionRequiredException;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Java Database Connectivity (JDBC) implementation of a
 * {@link ConnectedClient}.
 * 
 * <p>
 * The constructor expects a supplier for a {@link Connection}, from which a
 * connection is obtained for each executed statement.
 */
public class JDBCClient implements ConnectedClient {

	/**
	 * Number of rows added to a JDBC batch before it is sent; executeBatch sends whenever the
	 * running row count is a multiple of this, so 2500 rows go out as 1000, 1000 and then the
	 * remaining 500.
	 */
	public static final int MAX_BATCH_SIZE = 1000;
	private static final Logger logger = LoggerFactory.getLogger(JDBCClient.class);
	@SuppressWarnings("squid:S1313")
	private static final TimingLogger timed = new TimingLogger(logger);

	/**
	 * A supplier rather than one adapter: each get builds a new adapter from the current context
	 * field, so statements prepared after setSessionContext see the new session, for example its
	 * locale for collation.
	 */
	private final Supplier<SQLDataSourceAdapter> adapter;
	private final TransactionManager transactionManager;
	/**
	 * Called once per execution and per context variable, and every call site in this class closes
	 * the returned connection with try-with-resources after the single use.
	 */
	private final Supplier<Connection> ds;
	/**
	 * Chosen once from the database type; it converts between Java values and JDBC parameters or
	 * result columns for each CdsBaseType.
	 */
	private final JDBCBinder binder;
	private final ExceptionAnalyzer exceptionAnalyzer;
	private final CdsDataStoreConnector.Capabilities capabilities;

	/**
	 * Not final because setSessionContext replaces it with a context that carries the new session.
	 */
	private Context context;

	/**
	 * Creates a new JDBCClient
	 * 
	 * @param context            The current {@link Context}
	 * @param ds                 The {@link Connection} supplier to use
	 * @param transactionManager the {@link TransactionManager} to use. Must be the
	 *                           same manager that is used for the transaction of
	 *                           the {@link JDBCDataStoreConnector}
	 */
	public JDBCClient(Context context, Supplier<Connection> ds, TransactionManager transactionManager) {
		this.context = context;
		this.ds = ds;
		this.transactionManager = transactionManager;
		DbContext dbContext = context.getDbContext();
		this.binder = JDBCBinder.getInstance(dbContext.getDbType());

		this.adapter = () -> new JDBCDataSourceAdapter(this.context);
		this.exceptionAnalyzer = context.getDbContext().getExceptionAnalyzer();
		this.capabilities = context.getDbContext().getCapabilities();
	}

	@Override
	public PreparedCqnStatement prepare(CqnStatement statement) {
		// Selects go to the overload that also keeps select list, exclusions and target type,
		// which executeQuery needs to map result columns back to element names.
		if (statement.isSelect()) {
			return prepare(statement.asSelect());
		}
		SQLStatementBuilder.SQLStatement stmt = adapter.get().process(statement);
		// Non-select statements keep only SQL, parameters and the root entity resolved from the
		// statement's ref; executeUpdate later casts that target type to CdsEntity.
		CdsEntity root = CdsModelUtils.entity(context.getCdsModel(), statement.ref());
		return PreparedCqnStmt.createUpdate(stmt.sql(), stmt.params(), root);
	}

	public PreparedCqnStmt prepare(CqnSelect select) {
		CdsStructuredType targetType = CqnStatementUtils.targetType(context.getCdsModel(), select);
		// Runs before SQL generation, so a select containing an expand fails early unless
		// ensureKeysAreSelected accepts that the target type's keys are selected.
		assertPreconditonsOfExpand(select, targetType);
		SQLDataSourceAdapter sqlDataSourceAdapter = adapter.get();
		SQLStatementBuilder.SQLStatement stmt = sqlDataSourceAdapter.process(select);
		return PreparedCqnStmt.create(stmt.sql(), select.items(), select.excluding(), stmt.params(), targetType);
	}

	private void assertPreconditonsOfExpand(CqnSelect select, CdsStructuredType type) {
		if (CqnStatementUtils.containsExpand(select)) {
			CqnStatementUtils.ensureKeysAreSelected(type, select);
		}
	}

	@Override
	public void setContextVariable(String key, String value) {
		// Client info is only set on HANA; for any other database type the call does nothing. The
		// connection is closed right after the value is set.
		if (context.getDbContext().getDbType() == DbType.HANA) {
			try (Connection conn = ds.get()) {
				conn.setClientInfo(key, value);
			} catch (SQLException e) {
				throw new CdsException("failed to add context variable", e);
			}
		}
	}

	@Override
	public ResultBuilder executeQuery(PreparedCqnStatement preparedStmt, Map<String, Object> parameterValues, CdsDataStore dataStore,
			boolean isTransactionRequired) {
		// A read may skip the transaction check when the caller says none is needed; executeUpdate
		// always performs it.
		if (isTransactionRequired) {
			requireTransaction();
		}
		PreparedCqnStmt pcqn = ((PreparedCqnStmt) preparedStmt);
		String sql = pcqn.toNative();
		return timed.debug(() -> {
			try (Connection conn = ds.get();
					PreparedStatement pstmt = conn.prepareStatement(sql)) {
				CdsStructuredType targetType = pcqn.targetType();
				// Parameters are bound in their prepared order, each value read out of
				// parameterValues by its accessor.
				bindValues(pstmt, parameterValues, pcqn.parameters(), targetType);

				try (ResultSet rs = pstmt.executeQuery()) {
					logger.debug(">>{}<<", sql);
					return result(targetType, pcqn.selectListItems(), pcqn.excluding(), rs, dataStore);
				}
			} catch (SQLException ex) {
				// Links a chained next exception as the cause before wrapping; errors the
				// database-specific analyzer classifies as timeouts become
				// CdsLockTimemoutException, all others a CdsException naming the SQL.
				chainNextExceptions(ex);
				if (exceptionAnalyzer.isTimeoutException(ex)) {
					throw new CdsLockTimemoutException("Lock Timeout executing >>" + sql + "<<", ex);
				} else {
					throw new CdsException("SQLException executing >>" + sql + "<<", ex);
				}
			} catch (UndeclaredThrowableException ex) {
				// Java dynamic proxies throw UndeclaredThrowableException when a checked exception
				// escapes an invocation; cdsException unwraps it to the real cause.
				throw cdsException(sql, ex);
			}
		}, "SQL >>{}<<", sql);
	}

	/**
	 * Unwraps up to two layers, the undeclared throwable and then the target of an
	 * InvocationTargetException, so the CdsException carries the exception the underlying call
	 * threw.
	 */
	private static CdsException cdsException(String sql, UndeclaredThrowableException ex) {
		Throwable t = ex.getUndeclaredThrowable();
		if (t instanceof InvocationTargetException) {
			t = ((InvocationTargetException) t).getTargetException();
		}
		return new CdsException("Exception executing >>" + sql + "<<", t);
	}

	@Override
	public int[] executeUpdate(PreparedCqnStatement preparedStmt, List<Map<String, Object>> parameterValues) {
		PreparedCqnStmt pcqn = (PreparedCqnStmt) preparedStmt;
		// Checked before any connection is taken; rejectAutoCommit then refuses a connection in
		// auto-commit mode, since each statement on it would commit on its own outside the managed
		// transaction.
		requireTransaction();
		String sql = pcqn.toNative();
		CdsEntity entity = (CdsEntity) pcqn.targetType();
		return timed.debug(() -> {
			try (Connection conn = ds.get()) {
				rejectAutoCommit(conn);
				try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
					List<PreparedCqnStmt.Parameter> params = pcqn.parameters();
					// Two or more value maps use JDBC batching; a single map runs one
					// executeUpdate, and an empty list binds against an empty map so every
					// accessor reads from no values. Either way the result holds one update count
					// per executed row.
					if (parameterValues.size() > 1) {
						return executeBatch(pstmt, params, parameterValues, entity);
					}
					Map<String, Object> values = parameterValues.isEmpty() ? Collections.emptyMap()
							: parameterValues.get(0);
					bindValues(pstmt, values, params, entity);
					return new int[] { pstmt.executeUpdate() };
				}
			} catch (SQLException ex) {
				chainNextExceptions(ex);
				// A duplicate-key error becomes ConstraintViolationException without marking the
				// transaction rollback-only; every other SQL failure, and any unwrapped proxy
				// failure below, marks it rollback-only before rethrowing.
				if (exceptionAnalyzer.isDuprec(ex)) {
					throw new ConstraintViolationException("Constraint violated when inserting into " + entity, ex);
				} else {
					transactionManager.setRollbackOnly();
					throw new CdsException("SQLException executing >>" + sql + "<<", ex);
				}
			} catch (UndeclaredThrowableException ex) {
				transactionManager.setRollbackOnly();
				throw cdsException(sql, ex);
			}
		}, "SQL >>{}<<", sql);
	}

	/**
	 * Adds one batch entry per value map, sends the batch each time MAX_BATCH_SIZE entries have
	 * been added and once more for the rest. Counts from each send are copied into result at
	 * rcPosition, keeping them in list order; for 1500 maps, 1000 counts land at position 0 and
	 * 500 at position 1000.
	 */
	private int[] executeBatch(PreparedStatement pstmt, List<PreparedCqnStmt.Parameter> params, List<Map<String, Object>> list,
			CdsEntity entity) throws SQLException {
		int row = 0;
		int rcPosition = 0;
		int[] result = new int[list.size()];
		try {
			for (Map<String, Object> entry : list) {
				bindValues(pstmt, entry, params, entity);
				pstmt.addBatch();
				if ((++row % MAX_BATCH_SIZE) == 0) {
					int[] rc = pstmt.executeBatch();
					rcPosition = append(result, rc, rcPosition);
				}
			}
			int[] rc = pstmt.executeBatch();
			rcPosition = append(result, rc, rcPosition);
		} catch (BatchUpdateException ex) {
			// Here rcPosition is the number of rows from batches already sent, that is the index
			// in list where the failing batch starts; it is passed with the list to the
			// constraint-violation handler.
			transactionManager.setRollbackOnly();
			chainNextExceptions(ex);
			if (exceptionAnalyzer.isDuprec(ex)) {
					throw new BatchUpdateExceptionHandler(entity).constraintViolation(list, rcPosition, ex);
			} else {
				throw new CdsException("BatchUpdateException executing >> " + pstmt + " <<", ex);
			}
		}
		return result;
	}

	private static void chainNextExceptions(SQLException ex) {
		SQLException next = ex.getNextException();
		// Only when no cause is set, because initCause throws IllegalStateException once a cause
		// exists; the first chained exception then shows up in the cause chain of the wrapping
		// exception.
		if (ex.getCause() == null && next != null) {
			ex.initCause(next);
		}
	}

	private static int append(int[] arr, int[] elements, int pos) {
		// Copies one send's update counts into arr starting at pos and returns the next free
		// position; arr is sized to the number of value maps.
		System.arraycopy(elements, 0, arr, pos, elements.length);
		return pos + elements.length;
	}

	private static void rejectAutoCommit(Connection conn) throws SQLException {
		if (conn.getAutoCommit()) {
			throw new TransactionRequiredException("Connection must not be in auto-commit mode");
		}
	}

	private void requireTransaction() {
		if (!transactionManager.isActive()) {
			throw new TransactionRequiredException();
		}
	}

	private void bindValues(PreparedStatement pstmt, Map<String, Object> values, List<PreparedCqnStmt.Parameter> accessors,
			CdsStructuredType entity) throws SQLException {
		// JDBC parameter indices start at 1, so accessor col - 1 supplies parameter col. An
		// IllegalArgumentException or NullPointerException from the binder is reported as
		// CdsDataException naming the element and its type.
		for (int col = 1; col <= accessors.size(); ++col) {
			PreparedCqnStmt.Parameter param = accessors.get(col - 1);
			Object value = param.get(values);
			CdsBaseType type = param.type();
			try {
				binder.setValue(pstmt, col, value, type);
			} catch (IllegalArgumentException | NullPointerException e) {
				throw new CdsDataException("Invalid value for '" + entity + '.' + param.name() + "' of type " + type,
						e);
			}
		}
	}

	/**
	 * Column i is read with the i-th value item of the select list, so the SQL must yield one
	 * column per value item in the same order; expand items have no column and are resolved per
	 * row afterwards.
	 */
	private ResultBuilder result(CdsStructuredType rowType, List<CqnSelectListItem> elements, List<String> excluding,
			ResultSet result, CdsDataStore dataStore) {
		List<CqnSelectListValue> slis = elements.stream().filter(CqnSelectListItem::isValue)
				.map(CqnSelectListItem::asValue).collect(Collectors.toList());
		List<CqnExpand> expands = elements.stream().filter(CqnSelectListItem::isSelectList)
				.map(CqnSelectListItem::asSelectList).map(CqnSelectList::asExpand).collect(Collectors.toList());

		try {
			ResultSetMetaData meta = result.getMetaData();

			List<Map<String, Object>> rows = new ArrayList<>();
			while (result.next()) {
				Map<String, Object> row = new HashMap<>();
				// A new loader per row collects this row's root entity values, then fills each
				// expand into the same row map.
				AssociationLoader assocLoader = new AssociationLoader(dataStore, rowType);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					CqnSelectListValue sli = slis.get(i - 1);
					// A null type from getCdsType is passed on to the binder unchanged.
					CdsBaseType cdsType = getCdsType(rowType, sli.value());
					boolean isMediaType = CqnStatementUtils.isMediaType(rowType, sli);
					Object value = binder.getValue(result, cdsType, isMediaType, i);
					assocLoader.addValueOfRootEntity(sli, value);

					String displayName = sli.displayName();
					addToRow(row, displayName, value);
				}
				expands.forEach(exp -> assocLoader.expand(exp, row));
				// Exclusions are applied only after the expands have run on the row.
				excluding.forEach(row::remove);
				rows.add(row);
			}
			return ResultBuilder.selectedRows(rows);
		} catch (SQLException e) {
			chainNextExceptions(e);
			throw new CdsException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void addToRow(Map<String, Object> row, String name, Object value) {
		if (value == null) {
			return;
		}
		int i = name.indexOf('.');
		if (i == -1) {
			row.put(name, value);
		} else {
			String seg = name.substring(0, i);
			row = (Map<String, Object>) row.computeIfAbsent(seg, s -> new HashMap<String, Object>());
			addToRow(row, name.substring(i + 1), value);
		}
	}

	/**
	 * An explicit type name wins, and an unknown one is logged and yields null. A ref takes the
	 * base type of its model element, read as a simple type; numeric literals map to DECIMAL,
	 * booleans to BOOLEAN, strings to STRING, and anything else gives null.
	 */
	private static CdsBaseType getCdsType(CdsStructuredType rowType, CqnValue value) {
		Optional<String> type = value.type();
		if (type.isPresent()) {
			String cdsTypeName = type.get();
			try {
				return CdsBaseType.cdsType(cdsTypeName);
			} catch (CdsException e) {
				logger.warn("Failed to cast to {}", cdsTypeName);
				return null;
			}
		}
		if (value.isRef()) {
			CdsSimpleType simple = (CdsSimpleType) CdsModelUtils.element(rowType, value.asRef()).getType();
			return simple.getType();
		} else if (value.isLiteral()) {
			CqnLiteral<?> literal = value.asLiteral();
			if (literal.isNumeric()) {
				return CdsBaseType.DECIMAL;
			} else if (literal.isBoolean()) {
				return CdsBaseType.BOOLEAN;
			} else if (literal.isString()) {
				return CdsBaseType.STRING;
			}
		}
		return null;
	}

	/**
	 * Updates the context with the given session and, on HANA, sets locale,
	 * validity range and application user as client info of the connection.
	 */
	@Override
	public void setSessionContext(SessionContext session) {
		// The context is replaced first so adapters built later use the new session; the variables
		// after it are only sent on HANA, with missing validity dates passed as null.
		this.context = ContextImpl.context(context.getCdsModel(), context.getDbContext(), session);
		setContextVariable("LOCALE", LocaleUtils.getLocaleString(session.getLocale()));
		setContextVariable("VALID-FROM", session.getValidFrom() != null ? session.getValidFrom().toString() : null);
		setContextVariable("VALID-TO", session.getValidTo() != null ? session.getValidTo().toString() : null);
		setContextVariable("APPLICATIONUSER",
				session.getUserContext().getId() != null ? session.getUserContext().getId() : null);
	}

	@Override
	public CdsDataStoreConnector.Capabilities capabilities() {
		return capabilities;
	}
}
