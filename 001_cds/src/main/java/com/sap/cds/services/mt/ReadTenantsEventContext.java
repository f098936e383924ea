/*
 * Typed view of the READ_TENANTS event, issued on a TenantProviderService, whose handlers put the
 * names of existing tenants into the result.
 */
package com.sap.cds.services.mt;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;

import java.util.List;

@EventName("READ_TENANTS")
public interface ReadTenantsEventContext extends EventContext {

	static ReadTenantsEventContext create() {
		return EventContext.create(ReadTenantsEventContext.class, null);
	}

	@Override
	TenantProviderService getService();

	List<String> getResult();

	void setResult(List<String> result);

}
