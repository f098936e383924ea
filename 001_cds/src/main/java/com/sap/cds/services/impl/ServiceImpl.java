/*
 * Keeps a named service's handler registrations in three phase lists and runs them for emitted
 * events. before, on, after and registerHandler all insert into a list that stays sorted by
 * ascending order value. emit sets the service on the context and, when RequestContext or
 * ChangeSetContext reports no active context, wraps dispatch in runs of RequestContextRunnerImpl
 * or ChangeSetContextRunnerImpl. dispatch then walks the before, on and after lists, testing each
 * predicate against the event name and target entity name. The constructor registers a catch-all
 * on handler last, and it rejects any event that no earlier on handler completes.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.impl.runtime.ChangeSetContextRunnerImpl;
import com.sap.cds.services.impl.runtime.RequestContextRunnerImpl;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceImpl implements ServiceSPI {
    private static final Logger logger = LoggerFactory.getLogger(ServiceImpl.class);

    /**
     * Catch-all on handler: dispatch reaches it only when no earlier matching on handler completed
     * the context, so the event fails with NO_ON_HANDLER.
     */
    private static final Handler DEFAULT_REJECT = c -> {
        throw new ErrorStatusException(CdsErrorStatuses.NO_ON_HANDLER);
    };

    private final String name;
    /**
     * Copy-on-write lists let dispatch iterate over a snapshot while handlers are registered
     * concurrently, so a registration made during a dispatch is not seen by that loop.
     */
    private final List<Registration> beforeRegistrations = new CopyOnWriteArrayList<>();
    private final List<Registration> onRegistrations = new CopyOnWriteArrayList<>();
    private final List<Registration> afterRegistrations = new CopyOnWriteArrayList<>();
    /**
     * Set as the service on EventContextSPI contexts in emit; the constructor falls back to this
     * instance when no delegator is given.
     */
    private final Service delegator;
    /**
     * Stays null until setCdsRuntime is called, and emit passes it to RequestContextRunnerImpl as
     * it is.
     */
    private CdsRuntime runtime = null;

    public ServiceImpl(String name) {
        this(name, null);
    }

    public ServiceImpl(String name, Service delegator) {
        if (StringUtils.isEmpty(name)) {
            throw new ErrorStatusException(CdsErrorStatuses.SERVICE_NAME_REQUIRED);
        }
        // The emptiness check runs on the untrimmed value, while getName and every log line use
        // the trimmed name.
        this.name = name.trim();
        this.delegator = delegator == null ? this : delegator;
        // Integer.MAX_VALUE puts the catch-all after every on handler with a lower order,
        // including ones registered later.
        registerHandler(Phase.ON, EventPredicate.ALL, DEFAULT_REJECT, Integer.MAX_VALUE);
    }

    @Override
    public void setCdsRuntime(CdsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public CdsRuntime getCdsRuntime() {
        return runtime;
    }

    @Override
    public void before(EventPredicate matcher, Handler handler) {
        // Uses order 0, so the handler runs after those already registered with order 0 or below
        // and before any above 0.
        registerHandler(Phase.BEFORE, matcher, handler, 0);
    }

    @Override
    public void on(EventPredicate matcher, Handler handler) {
        registerHandler(Phase.ON, matcher, handler, 0);
    }

    @Override
    public void after(EventPredicate matcher, Handler handler) {
        registerHandler(Phase.AFTER, matcher, handler, 0);
    }

    @Override
    public void registerHandler(Phase phase, EventPredicate predicate, Handler handler, int order) {
        List<Registration> reg = getRegistration(phase);
        // Locking the list makes the index search and the insert one step, so two concurrent
        // registrations cannot compute an index from a stale size.
        synchronized (reg) {
            // to properly support the "ordering of equal elements are preserved" rule we need to find the appropriate
            // index manually
            int index, end = reg.size();
            // Stops at the first entry with a strictly greater order, so equal orders keep
            // registration order; orders [0, 0, 5] plus a new 0 give index 2, after both zeros.
            for (index = 0; index < end && order >= reg.get(index).order; ++index) {
            }
            reg.add(index, new Registration(predicate, handler, order));
        }
    }

    private List<Registration> getRegistration(Phase phase) {
        switch (phase) {
        case BEFORE:
            return beforeRegistrations;
        case ON:
            return onRegistrations;
        case AFTER:
            return afterRegistrations;
        default:
            throw new ErrorStatusException(CdsErrorStatuses.UNKNOWN_EVENT_PHASE, phase);
        }
    }

    @Override
    public void emit(EventContext context) {
        Objects.requireNonNull(context, "context must not be null");

        String entityName = CdsModelUtils.getNameOrEmpty(context.getTarget());
        logger.debug("Started emit of '{}' for event '{}', entity '{}'", getName(), context.getEvent(), entityName);
        // Only EventContextSPI instances get the service set; other EventContext implementations
        // are dispatched without it.
        if (context instanceof EventContextSPI) {
            ((EventContextSPI) context).setService(delegator);
        }

        // Both flags are read once before any dispatch, so the lambda below acts on the state seen
        // at emit time.
        boolean hasRequestContext = RequestContext.isActive();
        boolean hasChangeSetContext = ChangeSetContext.isActive();

        // Both contexts active dispatches directly; no request context runs inside a
        // RequestContextRunnerImpl, adding a change set run only if none was active; only a
        // request context adds just the change set run.
        if (hasRequestContext && hasChangeSetContext) {
            dispatch(context);
        } else if (!hasRequestContext) {
            new RequestContextRunnerImpl(runtime).run(rc -> {
                if (hasChangeSetContext) {
                    dispatch(context);
                } else {
                    dispatchInChangeSetContext(context);
                }
            });
        } else { // hasRequestContext
            dispatchInChangeSetContext(context);
        }

        logger.debug("Finished emit of '{}' for event '{}', entity '{}'", getName(), context.getEvent(), entityName);
    }

    /**
     * Makes dispatch the body of a ChangeSetContextRunnerImpl run; emit calls it only when no
     * change set context was active.
     */
    protected void dispatchInChangeSetContext(EventContext context) {
        new ChangeSetContextRunnerImpl().run(cs -> {
            dispatch(context);
        });
    }

    protected void dispatch(EventContext context) {
        String eventName = context.getEvent();
        String entityName = CdsModelUtils.getNameOrEmpty(context.getTarget());

        // A context completed before dispatch runs no handlers at all, not even after handlers;
        // only a warning is logged.
        if (context.isCompleted()) {
            logger.warn("Tried to dispatch a completed context (service '{}', event '{}', entity '{}')", getName(), eventName, entityName);
            return;
        }

        try {
            // Before handlers run in ascending order, and completing the context in one stops the
            // remaining before handlers and skips the on phase.
            for (Registration registration : beforeRegistrations) {
                if (!registration.predicate.test(eventName, entityName)) {
                    continue;
                }

                logHandlerExecution(registration, eventName, entityName, Phase.BEFORE);

                registration.handler.process(context);
                if (context.isCompleted()) {
                    break;
                }
            }
            if (!context.isCompleted()) {
                // The first matching on handler that completes the context ends this phase; if
                // none does, DEFAULT_REJECT is reached and throws.
                for (Registration registration : onRegistrations) {
                    if (!registration.predicate.test(eventName, entityName)) {
                        continue;
                    }

                    logHandlerExecution(registration, eventName, entityName, Phase.ON);

                    registration.handler.process(context);
                    if (context.isCompleted()) {
                        break;
                    }
                }
            }

            // even if context is completed run after handlers
            for (Registration registration : afterRegistrations) {
                if (!registration.predicate.test(eventName, entityName)) {
                    continue;
                }

                logHandlerExecution(registration, eventName, entityName, Phase.AFTER);

                // Completion is not checked here, so every matching after handler runs.
                registration.handler.process(context);
            }
        } catch (ContextualizedServiceException e) {
            // An already contextualized exception gets this context added via via and is rethrown
            // as the same object; any other exception is wrapped with this context.
            e.via(context);
            throw e;
        } catch (Exception e) {
            throw new ContextualizedServiceException(context, e);
        }
    }

    private void logHandlerExecution(Registration registration, String eventName, String entityName, Phase phase) {
        logger.debug("Executing {} handler '{}' (order {}) for event '{}' on service '{}' and entity '{}'", phase,
                registration.handler, registration.order, eventName, getName(), entityName);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Holds one handler with its predicate and order; a null predicate or handler fails at
     * registration with a NullPointerException.
     */
    private static class Registration implements HandlerRegistration {
        public final EventPredicate predicate;
        public final Handler handler;
        public final int order;

        public Registration(EventPredicate predicate, Handler handler, int order) {
            this.predicate = Objects.requireNonNull(predicate, "predicate must not be null");
            this.handler = Objects.requireNonNull(handler, "handler must not be null");
            this.order = order;
        }

        @Override
        public EventPredicate getEventPredicate() {
            return predicate;
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public int getOrder() {
            return order;
        }
    }

    @Override
    public Stream<HandlerRegistration> registrations(Phase phase) {
        // map(r -> r) only widens Stream<Registration> to Stream<HandlerRegistration>, and the
        // stream reads the copy-on-write list's snapshot.
        return getRegistration(phase).stream().map(r -> r);
    }
}
