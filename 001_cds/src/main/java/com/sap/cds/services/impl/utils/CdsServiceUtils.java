package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.utils.SessionContextUtils;
import com.sap.cds.util.PathExpressionResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Service utilities of the services runtime.
 */
public class CdsServiceUtils {

	private CdsServiceUtils() {
	}

	/**
	 * Unwraps ServiceDelegators down to the service that holds handlers and runtime. Returns null
	 * for null or for a service without SPI.
	 */
	public static ServiceSPI getServiceSPI(Service service) {
		while (service instanceof ServiceDelegator) {
			service = ((ServiceDelegator) service).getDelegatedService();
		}
		return service instanceof ServiceSPI ? (ServiceSPI) service : null;
	}

	/**
	 * The entries of the context's insert, upsert or update statement, changeable in place. Empty
	 * for any other statement.
	 */
	public static List<Map<String, Object>> getEntities(EventContext context) {
		Object cqn = context.get("cqn");
		if (cqn instanceof CqnXsert) {
			return ((CqnXsert) cqn).entries();
		} else if (cqn instanceof CqnUpdate) {
			return ((CqnUpdate) cqn).entries();
		}
		return Collections.emptyList();
	}

	/**
	 * Like getEntities, but an insert or upsert through a path (e.g. Authors[ID=1].books) gives
	 * copies of the entries with the foreign key values of the path added.
	 */
	public static List<Map<String, Object>> getEntitiesResolved(EventContext context) {
		Object cqn = context.get("cqn");
		if (cqn instanceof CqnXsert) {
			return PathExpressionResolver.resolvePath(context.getModel(), SessionContextUtils.toSessionContext(context),
					(CqnXsert) cqn).entries();
		}
		return getEntities(context);
	}

	public static PersistenceService getDefaultPersistenceService(EventContext context) {
		return context.getServiceCatalog().getService(PersistenceService.class, PersistenceService.DEFAULT_NAME);
	}

}
