package com.sap.cds.transaction.impl;

import com.sap.cds.CdsException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;

/**
 * Creates a {@link LocalTransactionManager} for a {@link DataSource}, together with the connection
 * supplier that takes part in its transactions.
 */
public class LocalTransactionManagerFactory {

	private final LocalTransactionManager transactionManager;

	public LocalTransactionManagerFactory(DataSource ds) {
		this.transactionManager = new LocalTransactionManager(LoggerFactory.getLogger(LocalTransactionManager.class),
				() -> {
					try {
						return ds.getConnection();
					} catch (SQLException e) {
						throw new CdsException("Cannot obtain connection", e);
					}
				});
	}

	public Supplier<Connection> getConnectionSupplier() {
		return transactionManager.getConnectionSupplier();
	}

	public LocalTransactionManager getTransactionManger() {
		return transactionManager;
	}
}
