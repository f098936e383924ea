/*
 * Collects the user, parameters and messages for a new request context and then runs a handler
 * inside it. Each setting left unset is resolved at run() time in a fixed order: the explicit
 * value, then the request context that was current when the runner was created, then the runtime's
 * provided value, then an anonymous user, empty parameters or new messages. The runtime supplies
 * the service catalog and the model for the user's tenant; without a runtime, an empty catalog and
 * no model are used. The opened context is closed when the handler returns or throws.
 */
package com.sap.cds.services.impl.runtime;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.impl.ServiceCatalogImpl;
import com.sap.cds.services.impl.messages.MessagesImpl;
import com.sap.cds.services.impl.request.ParameterInfoFactoryImpl;
import com.sap.cds.services.impl.request.RequestContextImpl;
import com.sap.cds.services.impl.request.RequestContextSPI;
import com.sap.cds.services.impl.request.UserInfoFactoryImpl;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.RequestContextRunner;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Provides a default implementation of {@code RequestContextRunner} interface.
 */
public class RequestContextRunnerImpl implements RequestContextRunner {

    private final CdsRuntime cdsRuntime;
    /**
     * Captured once in the constructor, so the enclosing context is the one active where the
     * runner was created, not where run() is called.
     */
    private final RequestContextSPI currentRequestContext;

    private UserInfo userInfo;
    private ParameterInfo parameterInfo;
    private Messages messages;
    /**
     * Set by clearMessages to stop run() from taking over the enclosing context's messages.
     */
    private boolean clearMessages;

    public RequestContextRunnerImpl(@Nullable CdsRuntime cdsRuntime) {
        this.cdsRuntime = cdsRuntime;
        this.currentRequestContext = RequestContextImpl.getCurrentInternal();
    }

    @Override
    public RequestContextRunner user(UserInfo userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    @Override
    public RequestContextRunner clearUser() {
        // An explicit anonymous user bypasses inheritance from the enclosing context.
        this.userInfo = UserInfoFactoryImpl.anonymousUserInfo();
        return this;
    }

    @Override
    public RequestContextRunner providedUser() {
        this.userInfo = providedUserInfo();
        return this;
    }

    @Override
    public RequestContextRunner privilegedUser() {
        this.userInfo = UserInfoFactoryImpl.privilegedUserInfo();
        return this;
    }

    @Override
    public RequestContextRunner modifyUser(Consumer<ModifiableUserInfo> userInfoModifier) {
        // The effective user is resolved first, so the modifier works on the result of copy() on
        // the inherited or provided user; a null modifier leaves just that copy.
        ensureUserInfo();
        UserInfo prevUserInfo = userInfo;
        ModifiableUserInfo modifiedUser = prevUserInfo.copy();
        if (userInfoModifier != null) {
            userInfoModifier.accept(modifiedUser);
        }
        this.userInfo = modifiedUser;
        return this;
    }

    @Override
    public RequestContextRunner parameters(ParameterInfo paramaterInfo) {
        this.parameterInfo = paramaterInfo;
        return this;
    }

    @Override
    public RequestContextRunner clearParameters() {
        this.parameterInfo = ParameterInfoFactoryImpl.emptyParameterInfo();
        return this;
    }

    @Override
    public RequestContextRunner providedParameters() {
        this.parameterInfo = providedParameterInfo();
        return this;
    }

    @Override
    public RequestContextRunner modifyParameters(Consumer<ModifiableParameterInfo> parameterInfoModifier) {
        // Same steps as modifyUser: resolve, copy, modify, replace.
        ensureParameterInfo();
        ParameterInfo prevParameterInfo = parameterInfo;
        ModifiableParameterInfo modifiedParameter = prevParameterInfo.copy();
        if (parameterInfoModifier != null) {
            parameterInfoModifier.accept(modifiedParameter);
        }
        this.parameterInfo = modifiedParameter;
        return this;
    }

    @Override
    public RequestContextRunner clearMessages() {
        // run() creates new messages, rather than taking the enclosing context's ones.
        this.messages = null;
        this.clearMessages = true;
        return this;
    }

    @Override
    public void run(Consumer<RequestContext> requestHandler) {
        run(requestContext -> {
            requestHandler.accept(requestContext);
            return void.class;
        });
    }

    @Override
    public <T> T run(Function<RequestContext, T> requestHandler) {
        // Parameters are resolved before messages because new messages take the parameters'
        // locale.
        ensureUserInfo();
        ensureParameterInfo();
        ensureMessages(parameterInfo.getLocale());

        CdsModel cdsModel = null;
        ServiceCatalog serviceCatalog = null;
        if (cdsRuntime != null) {
            serviceCatalog = cdsRuntime.getServiceCatalog();
            // The model is chosen by the resolved user's tenant; with CdsRuntimeImpl, a null
            // tenant yields the global model.
            cdsModel = cdsRuntime.getCdsModel(userInfo.getTenant());
        } else {
            serviceCatalog = new ServiceCatalogImpl();
            cdsModel = null;
        }

        // Resolved values stay in the fields, so a second run() on the same runner reuses them
        // instead of resolving again.
        try (RequestContextSPI requestContext = RequestContextImpl.open(cdsModel, serviceCatalog, userInfo, parameterInfo, messages)) {
            return requestHandler.apply(requestContext);
        }
    }

    private void ensureUserInfo() {
        if (this.userInfo == null && this.currentRequestContext != null) {
            this.userInfo = this.currentRequestContext.getUserInfo();
        }

        // providedUserInfo gives null without a runtime, or if the runtime yields null, and the
        // anonymous step below covers both cases.
        if (this.userInfo == null) {
            // use provided user info
            this.userInfo = providedUserInfo();
        }

        if (this.userInfo == null) {
            this.userInfo = UserInfoFactoryImpl.anonymousUserInfo();
        }

        assert(this.userInfo != null);
    }

    private void ensureParameterInfo() {
        if (this.parameterInfo == null && this.currentRequestContext != null) {
            // current parameter info
            this.parameterInfo = this.currentRequestContext.getParameterInfo();
        }

        if (this.parameterInfo == null) {
            // use provided parameter info
            this.parameterInfo = providedParameterInfo();
        }

        if (this.parameterInfo == null) {
            this.parameterInfo = ParameterInfoFactoryImpl.emptyParameterInfo();
        }

        assert(this.parameterInfo != null);
    }

    private void ensureMessages(Locale locale) {
        // With clearMessages set, the enclosing context's messages are never taken, so the new
        // context gets its own MessagesImpl.
        if (this.messages == null && this.currentRequestContext != null && !this.clearMessages) {
            // current messages
            this.messages = this.currentRequestContext.getMessages();
        }

        if (this.messages == null) {
            this.messages = new MessagesImpl(locale);
        }

        assert(this.messages != null);
    }

    /**
     * Returns null when the runner was built without a runtime, leaving the caller's final
     * fallback to apply.
     */
    private UserInfo providedUserInfo() {
        if (cdsRuntime != null) {
            return cdsRuntime.getProvidedUserInfo();
        }
        return null;
    }

    private ParameterInfo providedParameterInfo() {
        if (cdsRuntime != null) {
            return cdsRuntime.getProvidedParameterInfo();
        }
        return null;
    }
}
