package com.sap.cds.services.impl.mt;

import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.mt.ReadTenantsEventContext;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.utils.OrderConstants;

import java.util.ArrayList;

/**
 * Registers this handler only for the service instance named TenantProviderService$Default.
 */
@ServiceName(value = "TenantProviderService$Default", type = TenantProviderService.class)
public class TenantProviderDefaultOnHandler implements EventHandler {
	/**
	 * The read tenants method which needs to determine all available tenants known to this provider should be implemented by the application developer.
	 * 
	 * If not implemented, the default implementation returns an empty list of tenants.
	 */
	@On
	@HandlerOrder(OrderConstants.On.DEFAULT_ON)
	protected void defaultReadTenants(ReadTenantsEventContext context) {
		// The fallback result is an empty list rather than null, so callers of readTenants can
		// iterate without a null check.
		context.setResult(new ArrayList<>());
	}
}
