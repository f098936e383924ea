package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.stream.Stream;

/**
 * Extends Service with runtime wiring and with handler registration by phase and numeric order.
 */
public interface ServiceSPI extends Service {

    void setCdsRuntime(CdsRuntime runtime);

    CdsRuntime getCdsRuntime();

    /**
     * In ServiceImpl, lower order runs earlier, and equal orders run in the order they were
     * registered.
     */
    void registerHandler(Phase phase, EventPredicate predicate, Handler handler, int order);

    /**
     * In ServiceImpl, the stream yields the registrations in the same order dispatch uses.
     */
    Stream<HandlerRegistration> registrations(Phase phase);

    /**
     * Represents a registration of a handler method.
     */
    interface HandlerRegistration {
        /**
         * Returns the predicate for the handler registration.
         *
         * @return the predicate that defines the conditions on which the handler is applied
         */
        EventPredicate getEventPredicate();

        /**
         * Returns the handler instance.
         *
         * @return the handler registered for the predicate returned by {@link #getEventPredicate()}
         */
        Handler getHandler();

        /**
         * Represents the handler order.
         *
         * @return the handler's order value as defined by the {@link HandlerOrder} annotation, or the default value of
         *         <code>0</code>
         */
        int getOrder();
    }
}
