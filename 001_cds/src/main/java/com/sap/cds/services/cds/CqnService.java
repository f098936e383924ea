package com.sap.cds.services.cds;

/**
 * A service that runs CQN statements. It is the {@link CdsService} under the name the generic
 * handlers use, so its event names (EVENT_CREATE, EVENT_READ, EVENT_UPDATE, EVENT_DELETE,
 * EVENT_UPSERT) are those of CdsService.
 */
public interface CqnService extends CdsService {

}
