/*
 * Holds the state of one CDS runtime: the service catalog, the global CDS model and three
 * replaceable providers for tenant models, user info and parameter info. The package-private
 * setters and getters are used by CdsRuntimeConfigurerImpl while configuring it, and the public
 * methods serve requests afterwards. Request and change set contexts are not kept here; each call
 * builds them through a new runner object, which reads the model, catalog and provided infos back
 * from this runtime.
 */
package com.sap.cds.services.impl.runtime;

import com.sap.cds.feature.auth.AuthenticatedUserClaimProvider;
import com.sap.cds.feature.auth.AuthenticatedUserInfoProvider;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.Service;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.impl.ServiceCatalogImpl;
import com.sap.cds.services.impl.ServiceCatalogSPI;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.impl.handlerregistry.HandlerRegistryTools;
import com.sap.cds.services.impl.request.ParameterInfoImpl;
import com.sap.cds.services.impl.request.UserInfoImpl;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ChangeSetContextRunner;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.runtime.Request;
import com.sap.cds.services.runtime.RequestContextRunner;
import com.sap.cds.services.runtime.UserInfoProvider;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsRuntimeImpl implements CdsRuntime {

	private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeImpl.class);
	/**
	 * This is the package of the Service interface, com.sap.cds.services; handler classes under it
	 * are logged at debug level, others at info level.
	 */
	private static final String basePackage = Service.class.getPackage().getName();

	private final ServiceCatalogImpl serviceCatalog = new ServiceCatalogImpl();

	/**
	 * Loaded at construction with a null CSN path, so a model exists even if the configurer never
	 * sets one.
	 */
	private CdsModel cdsModel = CdsModelUtils.loadCdsModel(null);
	/**
	 * The default provider ignores the tenant and returns whatever cdsModel holds at call time, so
	 * a later setCdsModel is still seen.
	 */
	private CdsModelProvider cdsModelProvider = this::tenantIndependentModelProvider;
	/**
	 * The default reads the authenticated user claim and yields null when there is none, which
	 * getProvidedUserInfo turns into UserInfo.create().
	 */
	private UserInfoProvider userInfoProvider = CdsRuntimeImpl::authenticatedUserInfo;
	private ParameterInfoProvider parameterInfoProvider = ParameterInfo::create;

	// package private
	CdsRuntimeImpl() {

	}

    @Override
    public ServiceCatalogSPI getServiceCatalog() {
        return serviceCatalog;
    }

	@Override
	public CdsModel getCdsModel() {
		return cdsModel;
	}

	@Override
	public CdsModel getCdsModel(String tenant) {
		// A null tenant skips the provider chain and returns the global model directly.
		if (tenant == null) {
			return getCdsModel();
		}
		return cdsModelProvider.get(tenant);
	}

	@Override
	public <T> T runInRequestContext(Request request, Function<RequestContext, T> requestHandler) {
		final RequestContextRunner runInRequestContext = requestContext();
		// Request values override the runner only when present; otherwise the runner resolves user
		// and parameters from the enclosing context or the providers.
		if ((request != null) && (request.getRequestUser() != null)) {
			runInRequestContext.user(new UserInfoImpl(request.getRequestUser()));
		}
		if ((request != null) && (request.getRequestParameters() != null)) {
			runInRequestContext.parameters(new ParameterInfoImpl(request.getRequestParameters()));
		}
		return runInRequestContext.run(requestHandler);
	}

    @Override
    public RequestContextRunner requestContext() {
        return new RequestContextRunnerImpl(this);
    }

	@Override
	public <T> T runInChangeSetContext(Function<ChangeSetContext, T> changeSetHandler) {
        return changeSetContext().run(changeSetHandler);
	}

	@Override
	public ChangeSetContextRunner changeSetContext() {
	    return new ChangeSetContextRunnerImpl();
	}

	void setCdsModel(String csnPath) {
		this.cdsModel = CdsModelUtils.loadCdsModel(csnPath);
	}

	void setCdsModel(CdsModel model) {
		this.cdsModel = model;
	}

	void setCdsModelProvider(CdsModelProvider provider) {
		this.cdsModelProvider = provider;
	}

	CdsModelProvider getCdsModelProvider() {
		return this.cdsModelProvider;
	}

	void setUserInfoProvider(UserInfoProvider userInfoProvider) {
		this.userInfoProvider = userInfoProvider;
	}

	UserInfoProvider getUserInfoProvider() {
		return this.userInfoProvider;
	}

	void setParameterInfoProvider(ParameterInfoProvider parameterInfoProvider) {
		this.parameterInfoProvider = parameterInfoProvider;
	}

	ParameterInfoProvider getParameterInfoProvider() {
		return this.parameterInfoProvider;
	}

	@Override
	public ParameterInfo getProvidedParameterInfo() {
		// return default "empty" parameter info if none provided
		ParameterInfo parameterInfo = parameterInfoProvider.get();
		return (parameterInfo != null) ? parameterInfo : ParameterInfo.create();
	}

	@Override
	public UserInfo getProvidedUserInfo() {

		// return default (anonymous) user info if none provided
		UserInfo userInfo = userInfoProvider.get();
		return (userInfo != null) ? userInfo : UserInfo.create();
	}

	void registerService(Service service) {
		serviceCatalog.register(service);
        // The catalog registration happens first; the runtime is then injected only when
        // getServiceSPI returns non-null for this service.
        ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);
        if (serviceSPI != null) {
            serviceSPI.setCdsRuntime(this);
        }
	}

	<T> void registerEventHandler(Class<T> handlerClass, Supplier<T> handlerFactory) {
		HandlerRegistryTools.registerClass(handlerClass, handlerFactory, serviceCatalog);

		// For example, a handler in com.sap.cds.services.impl.x logs at debug level, while a
		// handler in an application package logs at info level.
		if (handlerClass.getPackage().getName().startsWith(basePackage)) {
			logger.debug("Registered handler class {}", handlerClass.getName());
		} else {
			logger.info("Registered handler class {}", handlerClass.getName());
		}
	}

	private CdsModel tenantIndependentModelProvider(String tenant) {
		return cdsModel;
	}

	private static UserInfo authenticatedUserInfo() {
		// No claim means no authenticated user, so null is returned and the caller falls back to
		// its default; a claim that fails to extract is reported as UNAUTHORIZED rather than
		// treated as anonymous.
		String claim = AuthenticatedUserClaimProvider.INSTANCE.getUserClaim();
		if (claim != null) {
			try {
				return AuthenticatedUserInfoProvider.INSTANCE.extract(claim);
			} catch (Exception e) {
				throw new ErrorStatusException(ErrorStatuses.UNAUTHORIZED, e);
			}
		}

		return null;
	}
}
