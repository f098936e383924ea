/*
 * A persistence service whose getCdsDataStore emits a GET_CDS_DATA_STORE event and returns the
 * store a handler put into the event context as its result.
 * JdbcPersistenceHandler.getCdsDataStoreHandler is the handler here that sets it.
 */
package com.sap.cds.services.impl.persistence;

import com.sap.cds.CdsDataStore;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.impl.cds.CdsServiceBaseImpl;
import com.sap.cds.services.persistence.PersistenceService;

public class PersistenceServiceImpl extends CdsServiceBaseImpl implements PersistenceService {

  public PersistenceServiceImpl(String name) {
    super(name);
  }

  @Override
  public CdsDataStore getCdsDataStore() {
    GetCdsDataStoreEventContext context = GetCdsDataStoreEventContext.create();
    emit(context);
    return context.getResult();
  }

  @EventName(EVENT_GET_CDS_DATA_STORE)
  public interface GetCdsDataStoreEventContext extends EventContext {
    static GetCdsDataStoreEventContext create() {
      // Created with a null entity name, so the event has no target entity.
      return EventContext.create(GetCdsDataStoreEventContext.class, null);
    }

    CdsDataStore getResult();

    void setResult(CdsDataStore dataStore);
  }

  public static final String EVENT_GET_CDS_DATA_STORE = "GET_CDS_DATA_STORE";
}
