/*
 * Runs CQN statements for the default persistence service over JDBC and ties each one to the
 * current transaction. The before-handler ensureTransaction registers the transaction manager in
 * the change set, begins it once, and then pushes the session context onto the data store. The
 * on-handlers for read, create, upsert, update and delete run the statement on the store returned
 * by getCdsDataStore, which shares one store per change set. Connectors are built on first use
 * through a TenantAwareCache, and constraint and CQN errors from the store become error statuses.
 */
package com.sap.cds.services.impl.persistence;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CdsException;
import com.sap.cds.ConstraintViolationException;
import com.sap.cds.Result;
import com.sap.cds.impl.JDBCDataStoreConnector;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.changeset.ChangeSetContextSPI;
import com.sap.cds.services.impl.transaction.ChangeSetMemberDelegate;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.transaction.TransactionManager;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.SessionContextUtils;
import com.sap.cds.services.utils.TenantAwareCache;

import java.sql.Connection;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default handler to handle regular CDS persistence events. Uses {@link JDBCDataStoreConnector}
 * based on JDBC.
 *
 * @see JDBCDataStoreConnector
 */
@ServiceName("PersistenceService$Default")
public class JdbcPersistenceHandler implements EventHandler {

  /**
   * Used only to log a failure to set the session context in ensureTransaction.
   */
  private static final Logger logger = LoggerFactory.getLogger(JdbcPersistenceHandler.class);

  /**
   * Filled lazily: findOrCreate in getCdsDataStore runs the supplier built in the constructor when
   * it has no entry yet.
   */
  private final TenantAwareCache<CdsDataStoreConnector, CdsModel> cachedConnectors;
  private final TransactionManager txMgr;

  /**
   * Creates new instance of the default CDS persistence handler providing an appropriate runtime
   * as well as JDBC connection supplier used by the underlying {@link JDBCDataStoreConnector}.
   *
   * @param runtime runtime to use.
   * @param connectionSupplier supplier for JDBC connections to be used. Usually DB connection-pool
   *     backed supplier.
   * @param txMgr transaction manager to be used.
   */
  public JdbcPersistenceHandler(
      CdsRuntime runtime, Supplier<Connection> connectionSupplier, TransactionManager txMgr) {
    this.txMgr = txMgr;
    // The connector gets an adapter as its transaction manager, so it sees transaction state from
    // both the current change set and txMgr.
    this.cachedConnectors =
        TenantAwareCache.create(
            // connector uses thread-local request context as model supplier
            () ->
                new JDBCDataStoreConnector(
                    RequestContext.getCurrent(runtime).getModel(),
                    connectionSupplier,
                    new com.sap.cds.transaction.TransactionManager() {
                      @Override
                      public boolean isActive() {
                        // Returns true if the current change set already has a member registered
                        // under txMgr's name, or if txMgr reports itself active; with no current
                        // change set only txMgr decides.
                        ChangeSetContextSPI changeSetContext =
                            (ChangeSetContextSPI) ChangeSetContext.getCurrent();
                        boolean activeChangeSet =
                            changeSetContext != null
                                && changeSetContext.hasChangeSetMember(txMgr.getName());
                        boolean activeTxMgr = txMgr.isActive();
                        return activeChangeSet || activeTxMgr;
                      }

                      @Override
                      public void setRollbackOnly() {
                        ChangeSetContext changeSetContext = ChangeSetContext.getCurrent();
                        // A current change set is marked for cancel rather than calling txMgr, so
                        // rollback runs through the change set; txMgr.setRollbackOnly is used only
                        // when no change set exists.
                        if (changeSetContext != null) {
                          changeSetContext.markForCancel();
                        } else {
                          txMgr.setRollbackOnly();
                        }
                      }
                    }),
            runtime);
  }

  @Before
  @HandlerOrder(OrderConstants.Before.TRANSACTION_BEGIN)
  protected void ensureTransaction(EventContext context) {
    // GET_CDS_DATA_STORE returns early, so fetching the store neither registers a member, begins a
    // transaction nor sets the session context.
    if (context.getEvent().equals("GET_CDS_DATA_STORE")) {
      return;
    }

    ChangeSetContextSPI changeSetContext = (ChangeSetContextSPI) context.getChangeSetContext();
    // The name check keeps one member per change set, so a second event in the same change set
    // does not call begin again.
    if (!changeSetContext.hasChangeSetMember(txMgr.getName())) {
      changeSetContext.register(new ChangeSetMemberDelegate(txMgr));
      txMgr.begin();
    }
    try {
      // A CdsException here is only logged, and the event continues without the session context.
      getCdsDataStore().setSessionContext(SessionContextUtils.toSessionContext(context));
    } catch (CdsException e) {
      logger.warn("Not supported to set the locale on the connection session", e);
    }
  }

  @On
  @HandlerOrder(OrderConstants.On.DEFAULT_ON)
  protected Result defaultRead(CdsReadEventContext context) {
    // Reads pass named parameter values, while update and delete pass value sets and create and
    // upsert pass only the statement.
    return checkExceptions(
        () -> getCdsDataStore().execute(context.getCqn(), context.getCqnNamedValues()));
  }

  @On
  @HandlerOrder(OrderConstants.On.DEFAULT_ON)
  protected Result defaultCreate(CdsCreateEventContext context) {
    return checkExceptions(() -> getCdsDataStore().execute(context.getCqn()));
  }

  @On
  @HandlerOrder(OrderConstants.On.DEFAULT_ON)
  protected Result defaultUpsert(CdsUpsertEventContext context) {
    return checkExceptions(() -> getCdsDataStore().execute(context.getCqn()));
  }

  @On
  @HandlerOrder(OrderConstants.On.DEFAULT_ON)
  protected Result defaultUpdate(CdsUpdateEventContext context) {
    return checkExceptions(
        () -> getCdsDataStore().execute(context.getCqn(), context.getCqnValueSets()));
  }

  @On
  @HandlerOrder(OrderConstants.On.DEFAULT_ON)
  protected Result defaultDelete(CdsDeleteEventContext context) {
    return checkExceptions(
        () -> getCdsDataStore().execute(context.getCqn(), context.getCqnValueSets()));
  }

  /** Access default cds data store for this handler */
  public CdsDataStore getCdsDataStore() {
    // Three cases: with no change set a new store is connected on every call and not kept; with a
    // change set that has no store yet, one is connected and stored on it; otherwise the stored
    // one is reused, so all statements of one change set share a store.
    ChangeSetContextSPI changeSet = (ChangeSetContextSPI) ChangeSetContext.getCurrent();
    CdsDataStore cdsDataStore;

    if (changeSet == null) {
      cdsDataStore = cachedConnectors.findOrCreate().connect();
    } else if (changeSet.getCdsDataStore() == null) {
      cdsDataStore = cachedConnectors.findOrCreate().connect();
      changeSet.setCdsDataStore(cdsDataStore);
    } else {
      cdsDataStore = changeSet.getCdsDataStore();
    }

    return cdsDataStore;
  }

  @On
  @HandlerOrder(OrderConstants.On.DEFAULT_ON)
  protected void getCdsDataStoreHandler(PersistenceServiceImpl.GetCdsDataStoreEventContext context) {
    // Answers the event that PersistenceServiceImpl.getCdsDataStore emits.
    context.setResult(getCdsDataStore());
  }

  /**
   * ConstraintViolationException maps to CONSTRAINT_VIOLATED, CqnValidationException and
   * CdsDataException map to INVALID_CQN, and both keep message and cause; any other exception
   * propagates unchanged.
   */
  private Result checkExceptions(Supplier<Result> supplier) {
    try {
      return supplier.get();
    } catch (ConstraintViolationException e) {
      throw new ErrorStatusException(CdsErrorStatuses.CONSTRAINT_VIOLATED, e.getMessage(), e);
    } catch (CqnValidationException | CdsDataException e) {
      // Include e in the source exception being thrown
      throw new ErrorStatusException(CdsErrorStatuses.INVALID_CQN, e.getMessage(), e);
    }
  }
}
