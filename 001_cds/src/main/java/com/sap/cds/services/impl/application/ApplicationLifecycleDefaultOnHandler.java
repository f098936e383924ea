/*
 * Provides on handlers at the default on order for three application lifecycle events, each of
 * which marks its context completed so the event finishes without further on handlers; the
 * prepared event also logs build information first.
 */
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
import com.sap.cds.services.utils.OrderConstants;

@ServiceName(value = "*", type = ApplicationLifecycleService.class)
public class ApplicationLifecycleDefaultOnHandler implements EventHandler {

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    void defaultProvidersPrepared(ApplicationProvidersPreparedEventContext context) {
        context.setCompleted();
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    void defaultApplicationPrepared(ApplicationPreparedEventContext context) {
        // Build information is logged once per application prepared event, before the context is
        // completed.
        BuildInfo.log();
        context.setCompleted();
    }

    @On
    @HandlerOrder(OrderConstants.On.DEFAULT_ON)
    void defaultApplicationStarted(ApplicationStartedEventContext context) {
        context.setCompleted();
    }
}
