package com.sap.cds.impl;

import com.sap.cds.CdsException;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;
import com.sap.cds.impl.jdbc.DbTypeAnalyzer;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.sql.DataSource;

/**
 * Data store connector for JDBC data sources.
 */
public class JDBCDataStoreConnector extends AbstractDataStoreConnector {

	private final TransactionManager transactionManager;

	private JDBCDataStoreConnector(CdsModel cdsModel, DbType dbType, Supplier<Connection> ds, TransactionManager transactionManager) {
		// Each client request builds a new JDBCClient with a fresh context, sharing the same
		// connection supplier and transaction manager.
		super(cdsModel, () -> new JDBCClient(ContextImpl.context(cdsModel, DbContextImpl.dbContext(dbType)),
				ds, transactionManager));
		this.transactionManager = transactionManager;
	}

	/**
	 * Creates a new {@link JDBCDataStoreConnector} from a {@link Connection}
	 * supplier.
	 *
	 * @param cdsModel           {@link CdsModel} to use
	 * @param ds                 {@link Connection} supplier
	 * @param transactionManager {@link TransactionManager} to use
	 */
	public JDBCDataStoreConnector(CdsModel cdsModel, Supplier<Connection> ds, TransactionManager transactionManager) {
		// The database type is detected once here, by opening and closing one connection.
		// Construction therefore fails with CdsException when no connection can be obtained.
		this(cdsModel, getDbType(ds), ds, transactionManager);
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * Creates a new {@link JDBCDataStoreConnector} from a {@link DataSource}.
	 * 
	 * @param cdsModel           {@link CdsModel} to use
	 * @param ds                 {@link DataSource} to use
	 * @param transactionManager {@link TransactionManager} to use
	 */
	public JDBCDataStoreConnector(CdsModel cdsModel, DataSource ds, TransactionManager transactionManager) {
		// Supplier cannot throw checked exceptions, so SQLException is wrapped in the unchecked
		// CdsException.
		this(cdsModel, () -> {
			try {
				return ds.getConnection();
			} catch (SQLException e) {
				throw new CdsException("Cannot obtain connection", e);
			}
		}, transactionManager);
	}

	private static DbType getDbType(Supplier<Connection> ds) {
		try (Connection conn = ds.get()) {
			return DbTypeAnalyzer.analyze(conn);
		} catch (SQLException e) {
			throw new CdsException("Cannot obtain connection", e);
		}
	}

}
