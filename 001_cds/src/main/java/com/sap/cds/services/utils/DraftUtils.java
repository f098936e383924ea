package com.sap.cds.services.utils;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draft utilities of the services runtime.
 */
public class DraftUtils {

	private DraftUtils() {
	}

	/**
	 * Same rule as the data store's draft views: {@code @odata.draft.enabled: true}, or a
	 * {@code @Common.DraftNode.PreparationAction}.
	 */
	public static boolean isDraftEnabled(CdsEntity entity) {
		return com.sap.cds.impl.draft.DraftUtils.isDraftEnabled(entity);
	}

	/**
	 * @return true if the service has a draft-enabled entity
	 */
	public static boolean isDraftEnabled(String serviceName, CdsModel model) {
		return model.findService(serviceName).map(s -> s.entities().anyMatch(DraftUtils::isDraftEnabled))
				.orElse(false);
	}

	/**
	 * Runs {@link DraftService#gcDrafts()} of every draft service, once per tenant that the tenant
	 * provider knows, as privileged user. Without known tenants it runs once, without tenant.
	 */
	public static void gcDraftsOfAllServicesAndTenants(CdsRuntime runtime) {
		List<String> tenants = runtime.requestContext().privilegedUser().run(rc -> {
			TenantProviderService tenantProvider = runtime.getServiceCatalog()
					.getService(TenantProviderService.class, TenantProviderService.DEFAULT_NAME);
			return tenantProvider != null ? new ArrayList<>(tenantProvider.readTenants()) : new ArrayList<String>();
		});
		if (tenants.isEmpty()) {
			tenants = Collections.singletonList(null);
		}
		for (String tenant : tenants) {
			runtime.requestContext().privilegedUser().modifyUser(u -> u.setTenant(tenant))
					.run(rc -> {
						runtime.getServiceCatalog().getServices(DraftService.class).forEach(DraftService::gcDrafts);
					});
		}
	}

}
