package com.sap.cds.services.runtime;

import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * {@link RequestContextRunner} provides a runner API to set up a request context for execution.
 */
public interface RequestContextRunner {

    /**
     * Assigns the given {@link UserInfo} to the request context.
     * 
     * @param userInfo the given user info
     * @return this modified runner
     */
    public RequestContextRunner user(UserInfo userInfo);

    /**
     * Removes any user assigned to the request context.
     * 
     * @return this modified runner
     */
    public RequestContextRunner clearUser();

    /**
     * Restores the original provided {@link UserInfo} object to the request context.
     * 
     * @return this modified runner
     */
    public RequestContextRunner providedUser();

    /**
     * Assigns the 'privileged' pseudo user to the request context.
     * 
     * @return this modified runner
     */
    public RequestContextRunner privilegedUser();

    /**
     * Modifies the user assigned to the request context.
     * 
     * @param userInfoModifier the given modifier
     * @return this modified runner
     */
    public RequestContextRunner modifyUser(Consumer<ModifiableUserInfo> userInfoModifier);

    /**
     * Assigns the given {@link ParameterInfo} to the request context.
     * 
     * @param parameterInfo the given parameter info
     * @return this modified runner
     */
    public RequestContextRunner parameters(ParameterInfo parameterInfo);

    /**
     * Removes any parameter info assigned to the request context.
     * 
     * @return this modified runner
     */
    public RequestContextRunner clearParameters();

    /**
     * Restores the original provided {@link ParameterInfo} to the request context.
     * 
     * @return this modified runner
     */
    public RequestContextRunner providedParameters();

    /**
     * Modifies the parameter info assigned to the request context.
     * 
     * @param parameterInfoModifier the given modifier
     * @return this modified runner
     */
    public RequestContextRunner modifyParameters(Consumer<ModifiableParameterInfo> parameterInfoModifier);

    /**
     * Requests to not transfer the messages of the request context where this new
     * one has been created implicitly. By default, when an implicit request context
     * is spawned, all messages from the first request context are transferred to
     * the second request context when it is closed.
     * 
     * Any messages within this created request context are discarded.
     * 
     * @return this modified runner
     */
    public RequestContextRunner clearMessages();

    /**
     * Runs the given function with the configured request context and
     * returns its value.
     * 
     * @param <T>            return type of the runner's function
     * @param requestHandler the function to run
     * @return the return value of the runner's function
     */
    public <T> T run(Function<RequestContext, T> requestHandler);

    /**
     * Runs the given <i>side effect</i> with the configured request context.
     * 
     * @param action side effect to be performed
     */
    public void run(Consumer<RequestContext> action);
}
