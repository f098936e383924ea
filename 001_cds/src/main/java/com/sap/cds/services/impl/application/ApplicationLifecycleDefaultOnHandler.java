package com.sap.cds.services.impl.application;

import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.application.ApplicationProvidersPreparedEventContext;
import com.sap.cds.services.application.ApplicationStartedEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.BuildInfo;

/**
 * Order 11000 places these after handlers with the default order 0. Completing the context keeps
 * the service's final reject handler from failing lifecycle events that have no custom ON handler.
 */
@ServiceName(value = "*", type = ApplicationLifecycleService.class)
public class ApplicationLifecycleDefaultOnHandler implements EventHandler {

    @On
    @HandlerOrder(11000)
    void defaultProvidersPrepared(ApplicationProvidersPreparedEventContext context) {
        context.setCompleted();
    }

    @On
    @HandlerOrder(11000)
    void defaultApplicationPrepared(ApplicationPreparedEventContext context) {
        BuildInfo.log();
        context.setCompleted();
    }

    @On
    @HandlerOrder(11000)
    void defaultApplicationStarted(ApplicationStartedEventContext context) {
        context.setCompleted();
    }
}
