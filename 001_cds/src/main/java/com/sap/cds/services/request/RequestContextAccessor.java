package com.sap.cds.services.request;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Access to the thread-local {@link RequestContext}.
 */
public interface RequestContextAccessor { // NOSONAR

    /**
     * Singleton instance, loaded using Java's ServiceLoader mechanism
     */
    public static final RequestContextAccessor INSTANCE = Cds4jServiceLoader.load(RequestContextAccessor.class);

	/**
	 * Checks that an active request context is bound to the current thread.
	 *
	 * @return <code>true</code> if an active request context is bound to the current thread, <code>false</code> otherwise
	 */
    public boolean isActive();

    /**
	 * Gets the current request context bound to the current thread or creates a new one if the
	 * thread has no active request context.
	 *
	 * @param runtime the CDS runtime
	 * 
	 * @return an active request context bound to the current thread
	 */	
	public RequestContext getCurrent(CdsRuntime runtime);
}
