/*
 * Manages one JDBC transaction per thread on top of a connection supplier. begin takes a fresh
 * connection, turns off auto-commit and stores it in a static ThreadLocal. commit and rollback end
 * it, and they always clear the ThreadLocal and close the connection, even when ending fails. The
 * supplier from getConnectionSupplier returns the thread's transaction connection with close made
 * harmless, or a fresh auto-commit connection when no transaction is active. commit, rollback and
 * the rollback-only methods throw TransactionRequiredException when none is active.
 */
package com.sap.cds.transaction.impl;

import com.sap.cds.transaction.RollbackException;
import com.sap.cds.transaction.SystemException;
import com.sap.cds.transaction.TransactionException;
import com.sap.cds.transaction.TransactionRequiredException;
import com.sap.cds.transaction.spi.ContainerTransactionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class LocalTransactionManager implements ContainerTransactionManager {

 /**
  * Per-thread transaction state: the connection and a flag that turns a commit into a rollback.
  */
 private static class Tx {
  private final Connection conn;
  private boolean rollbackOnly = false;

  public Tx(final Connection conn) {
   this.conn = conn;
  }

  public void commit() {
   try {
    // A rollback-only transaction is rolled back and the commit still fails with
    // RollbackException, so the caller learns nothing was written.
    if (this.rollbackOnly) {
     this.rollback();
     throw new RollbackException("the transaction was marked for rollback only and has been rolled back");
    }
    else this.conn.commit();
   }
   catch (final SQLException e) {
    // A failing commit surfaces as RollbackException, while a failing rollback in the branch above
    // arrives as SystemException, because Tx.rollback wraps it and it is not an SQLException.
    throw new RollbackException(e);
   }
  }

  public void rollback() {
   try {
    this.conn.rollback();
   }
   catch (final SQLException e) {
    throw new SystemException("exception during rollback", e);
   }
  }

  public Connection getConnection() {
   return this.conn;
  }

  public void setRollbackOnly() {
   this.rollbackOnly = true;
  }

  public boolean isRollbackOnly() {
   return this.rollbackOnly;
  }
 }

 /**
  * Static, so the active transaction belongs to the thread and is seen by every instance of this
  * manager on that thread.
  */
 private static final ThreadLocal<Tx> txHolder = new ThreadLocal<>();
 private final Supplier<Connection> ds;
 private final Logger logger;
 private final Supplier<Connection> managedDS;

 public LocalTransactionManager(final Logger logger, final Supplier<Connection> ds) {
		this.logger = logger;
		this.ds = ds;
		this.managedDS = createManagedDataSource(ds);
	}

	private static Supplier<Connection> createManagedDataSource(final Supplier<Connection> ds) {
		SQLProxyBuilder<Supplier<Connection>> builder = SQLProxyBuilder.create(Supplier.class, ds);

		SQLProxyBuilder.Call<Connection> getConnection = () -> {
			Connection conn;
			Tx tx = txHolder.get();
			// Outside a transaction each get returns a new connection from ds in auto-commit mode,
			// owned by the caller.
			if (tx == null) {
				conn = ds.get();
				conn.setAutoCommit(true);
			} else {
				conn = tx.getConnection();
				// Inside one, the shared connection is returned with close handled by NOP, so a
				// caller's close cannot end the transaction early; close(Tx) closes the raw
				// connection.
				conn = wrapConnection(conn);
			}
			return conn;
		};

		return builder.handle("get", getConnection).build();
	}

	private static Connection wrapConnection(Connection conn) {
		return SQLProxyBuilder.create(Connection.class, conn).handle("close", SQLProxyBuilder.NOP).build();
	}

	@Override
	public void begin() {
		// A nested begin on the same thread is rejected and the existing transaction is left
		// untouched.
		if (txHolder.get() != null)
			throw new TransactionException("there is an active transaction");

		final Connection conn = ds.get();
		try {
			try {
				// reset language
				conn.setClientInfo("LOCALE", null);
			} catch (final SQLException ex) {
				// setClientInfo not supported by all drivers
				logger.info("setClientInfo not supprted", ex);
			}
			// If this fails, begin closes the connection and throws before the Tx is registered, so
			// isActive stays false. A failing language reset is only logged.
			conn.setAutoCommit(false);
		} catch (final SQLException e) {
			// The connection never reached txHolder, so it is closed here; a close failure is
			// attached as suppressed to the setAutoCommit exception.
			try {
				conn.close();
			} catch (final SQLException ex) {
				e.addSuppressed(ex);
			}
			throw new SystemException("exception during setAutoCommit", e);
		}

		// Registered only once setup succeeded.
		txHolder.set(new Tx(conn));
	}

 @Override
 public void commit() {
  final Tx tx = this.getActiveTransaction();
  try {
   tx.commit();
  }
  finally {
   // finally clears the ThreadLocal and closes the connection even when commit throws, so a new
   // begin is allowed afterwards.
   this.close(tx);
  }

 }

 @Override
 public void rollback() {
  final Tx tx = this.getActiveTransaction();
  try {
   tx.rollback();
  }
  finally {
   this.close(tx);
  }
 }

 private Tx getActiveTransaction() {
  final Tx tx = txHolder.get();
  if (tx == null) throw new TransactionRequiredException("no transaction is active");
  else return tx;
 }

 private void close(final Tx tx) {
  // Removed before closing, so a close failure, which is only logged, cannot leave a stale
  // transaction on the thread.
  txHolder.remove();
  try {
   tx.getConnection().close();
  }
  catch (final SQLException e) {
   this.logger.error("Exception while closing connection", e);
  }
 }

 @Override
 public boolean isActive() {
  final Tx tx = txHolder.get();
  return tx != null;
 }

 public Supplier<Connection> getConnectionSupplier() {
  return this.managedDS;
 }

 @Override
 public void setRollbackOnly() {
  final Tx tx = this.getActiveTransaction();
  tx.setRollbackOnly();
 }

 @Override
 public boolean isRollbackOnly() {
  final Tx tx = this.getActiveTransaction();
  return tx.isRollbackOnly();
 }
}
