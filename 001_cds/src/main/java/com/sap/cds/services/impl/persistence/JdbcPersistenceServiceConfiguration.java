package com.sap.cds.services.impl.persistence;

import com.sap.cds.services.impl.transaction.LocalTransactionManager;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.transaction.TransactionManager;
import com.sap.cds.transaction.impl.LocalTransactionManagerFactory;

import java.sql.Connection;
import java.util.function.Supplier;

import javax.sql.DataSource;

/**
 * Holds one default persistence service and the single JDBC handler that serves its events.
 */
public class JdbcPersistenceServiceConfiguration implements CdsRuntimeConfiguration {

  /**
   * This name must match the ServiceName on JdbcPersistenceHandler, or the handler would not
   * attach to this service.
   */
  private final PersistenceService persistenceService =
      new PersistenceServiceImpl("PersistenceService$Default");
  private final Supplier<Connection> connectionSupplier;
  private final TransactionManager txMgr;

  private JdbcPersistenceHandler persistenceSqlHandler;

  /**
   * Creates a JDBC Based {@link JdbcPersistenceServiceConfiguration} available for the given data source.
   *
   * @param dataSource A {@link DataSource} instance
   * @return A {@link JdbcPersistenceServiceConfiguration} instance
   */
  public static JdbcPersistenceServiceConfiguration create(DataSource dataSource) {
    // The connection supplier and the transaction manager both come from the same factory for this
    // data source.
    LocalTransactionManagerFactory txMgrFactory = new LocalTransactionManagerFactory(dataSource);
    return create(
        txMgrFactory.getConnectionSupplier(),
        new LocalTransactionManager(txMgrFactory.getTransactionManger()));
  }

  /**
   * Creates a JDBC Based {@link JdbcPersistenceServiceConfiguration} available for the given {@link Connection} supplier.
   *
   * @param connectionSupplier A connection supplier giving {@link Connection}s
   * @param txMgr              The transaction manager
   * @return A {@link JdbcPersistenceServiceConfiguration} instance
   */
  public static JdbcPersistenceServiceConfiguration create(
      Supplier<Connection> connectionSupplier, TransactionManager txMgr) {
    return new JdbcPersistenceServiceConfiguration(connectionSupplier, txMgr);
  }

  private JdbcPersistenceServiceConfiguration(
      Supplier<Connection> connectionSupplier, TransactionManager txMgr) {
    this.connectionSupplier = connectionSupplier;
    this.txMgr = txMgr;
  }

  public PersistenceService getService() {
    return persistenceService;
  }

  /**
   * Synchronized lazy creation gives exactly one handler per configuration. Once it exists, the
   * runtime passed to later calls is ignored.
   */
  public synchronized JdbcPersistenceHandler getHandler(CdsRuntime runtime) {
    if (persistenceSqlHandler == null) {
      persistenceSqlHandler = new JdbcPersistenceHandler(runtime, connectionSupplier, txMgr);
    }
    return persistenceSqlHandler;
  }

  @Override
  public void services(CdsRuntimeConfigurer configurer) {
    configurer.service(persistenceService);
  }

  @Override
  public void eventHandlers(CdsRuntimeConfigurer configurer) {
    configurer.eventHandler(getHandler(configurer.getCdsRuntime()));
  }
}
