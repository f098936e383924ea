/*
 * Keeps a per-thread stack of open request contexts, each holding the model, service catalog,
 * user, parameters and messages it was opened with. open pushes a new context and close pops the
 * top one, so contexts nest and must be closed on the opening thread in reverse order of opening.
 * The static getters read the top of the calling thread's stack and can fall back to a
 * RequestContextHelper built from a runtime.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContextImpl implements RequestContextSPI {

	private static final Logger logger = LoggerFactory.getLogger(RequestContextImpl.class);
	/**
	 * Shared by all threads, so ids stay distinct across threads and rise in creation order.
	 */
	private static AtomicInteger idProvider = new AtomicInteger();

	/**
	 * Each thread gets its own stack on first access; the top entry is the current context.
	 */
	private static final ThreadLocal<Stack<RequestContextImpl>> requestContexts =
			ThreadLocal.withInitial(() -> new Stack<>());

	private final CdsModel cdsModel;
	private final ServiceCatalog serviceCatalog;
	private final UserInfo userInfo;
	private final ParameterInfo parameterInfo;
	private final Messages messages;
	private final int id = idProvider.incrementAndGet();

	private boolean isClosed;

	private RequestContextImpl(CdsModel cdsModel, ServiceCatalog serviceCatalog,
			UserInfo userInfo,
			ParameterInfo parameterInfo,
			Messages messages) {
		this.serviceCatalog = serviceCatalog;
		this.cdsModel = cdsModel;
		this.userInfo = userInfo;
		this.parameterInfo = parameterInfo;
		this.messages = messages;
	}

	public static RequestContextSPI open(CdsModel cdsModel,
			ServiceCatalog serviceCatalog,
			UserInfo userInfo,
			ParameterInfo parameterInfo,
			Messages messages) {
		RequestContextImpl requestContext =
				new RequestContextImpl(cdsModel, serviceCatalog, userInfo, parameterInfo, messages);
		requestContexts.get().push(requestContext);
		logger.debug("Opened RequestContext {}", requestContext.getId());
		return requestContext;
	}

	@Nonnull
	public static RequestContext getCurrentOrDefault(@Nonnull CdsRuntime cdsRuntime) {
		RequestContext current = getCurrentInternal();
		if (current == null) {
			current = new RequestContextHelper(cdsRuntime);
		}
		return current;
	}

	@Nullable
	public static RequestContext getCurrentOrNull(@Nullable CdsRuntime cdsRuntime) {
		RequestContext current = getCurrentInternal();
		// Returns null only when no context is open on this thread and no runtime was given.
		if (current == null && cdsRuntime != null) {
			current = new RequestContextHelper(cdsRuntime);
		}
		return current;
	}

	@Nullable
	public static RequestContextSPI getCurrentInternal() {
		Stack<RequestContextImpl> stack = requestContexts.get();
		return stack.isEmpty() ? null : stack.peek();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public CdsModel getModel() {
		return cdsModel;
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return serviceCatalog;
	}

	@Override
	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return parameterInfo;
	}

	@Override
	public Messages getMessages() {
		return messages;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void close() {
		// A second close returns early, so it cannot pop a different context.
		if (isClosed) {
			return; // already closed
		}
		isClosed = true;
		// Pops whatever is on top, not necessarily this context, so closing out of order removes
		// the wrong entry.
		requestContexts.get().pop();
		logger.debug("Closed RequestContext {}", getId());
	}
}
