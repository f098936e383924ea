/*
 * Answers readTenants by emitting a fresh read-tenants event through the delegating service and
 * returning the list its handlers set; the default on-handler sets an empty one.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.mt.ReadTenantsEventContext;
import com.sap.cds.services.mt.TenantProviderService;

import java.util.List;

public class TenantProviderServiceImpl extends ServiceDelegator implements TenantProviderService {

    public TenantProviderServiceImpl(String name) {
        super(name);
    }

    @Override
    public List<String> readTenants() {
        ReadTenantsEventContext context = ReadTenantsEventContext.create();
        emit(context);
        return context.getResult();
    }
}
