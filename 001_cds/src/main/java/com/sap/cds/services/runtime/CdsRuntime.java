package com.sap.cds.services.runtime;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Provides access to cds model, service catalogues and any request related environment
 */
public interface CdsRuntime {

	ServiceCatalog getServiceCatalog();

	CdsModel getCdsModel();

    CdsModel getCdsModel(String tenantId);

    ParameterInfo getProvidedParameterInfo();
	
	UserInfo getProvidedUserInfo();

    /**
     * Runs a function within a user and request context.
     * The function is also executed if there is already a 'logical user' context, but the main request context can be reused.
     * 
     * @param <T>               the result type
     * @param precondition      the precondition for the request to be processed
     * @param requestHandler    the actual processing of the request
     * @return the result of the {@code requestHandler}
     */
    @Deprecated
    public <T> T runInRequestContext(Request precondition, Function<RequestContext, T> requestHandler);

    /**
     * Runs the {@code requestHandler} function within a user and request context,
     * providing a suitable {@code precondition} for the request to be processed.
     * <p>
     * The function is also executed if there is already a 'logical user' context,
     * but the main request context can be reused.
     * </p>
     * 
     * @param precondition   the precondition for the request to be processed
     * @param requestHandler the actual processing of the request
     * @deprecated use {@link #requestContext()} instead
     */
    @Deprecated
    public default void runInRequestContext(Request precondition, Consumer<RequestContext> requestHandler) {
        // Adapts the Consumer to the Function overload; the lambda must return a value, so
        // void.class serves as a result that is discarded.
        runInRequestContext(precondition, requestContext -> {
            requestHandler.accept(requestContext);
            // Any non-null marker works here; this method never uses the result.
            return void.class;
        });
    }

    /**
     * Prepares a new request context which can be modified with the runner API.
     * <p>
     * To execute the request context when everything is set, invoke
     * {@link RequestContextRunner#run(Function)} or {@link RequestContextRunner#run(Consumer)}
     * respectively.
     * 
     * @return {@link RequestContextRunner} with the runner API
     */
    public RequestContextRunner requestContext();

    /**
     * Runs a function within a change set context.
     * A change set context is ensured for the function execution.
     * 
     * @param <T>           the result type
     * @param requestHandler    the actual processing of the request
     * @return the result of the {@code requestHandler}
     */
    @Deprecated
    <T> T runInChangeSetContext(Function<ChangeSetContext, T> requestHandler);

    /**
     * Runs the {@code requestHandler} function within a change set context.
     * A change set context is ensured for the function execution.
     * 
     * @param requestHandler    the actual processing of the request
     */
    @Deprecated
    default void runInChangeSetContext(Consumer<ChangeSetContext> requestHandler) {
        // Same adapter as runInRequestContext(Request, Consumer): the void.class result is thrown
        // away. New code can use changeSetContext() instead.
        runInChangeSetContext(changeSetContext -> {
            requestHandler.accept(changeSetContext);
            return void.class;
        });
    }

    /**
     * Prepares a new change set context which can be run with the runner API.
     * 
     * @return {@link ChangeSetContextRunner} with the runner API
     */
    public ChangeSetContextRunner changeSetContext();
}
