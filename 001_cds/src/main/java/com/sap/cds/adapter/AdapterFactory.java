package com.sap.cds.adapter;

import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Can be used to register arbitrary adapters as plug-ins of the CDS runtime.
 * Available adapters are found via the {@link java.util.ServiceLoader}
 * mechanism. The registration is done by creating a text file resource named
 * {@code META-INF/services/com.sap.cds.adapter.AdapterFactory}, which contains the fully qualified
 * class name of the {@linkplain AdapterFactory} implementation.
 *
 * @see java.util.ServiceLoader
 */
public interface AdapterFactory {
	/**
	 * Creates the adapter.
	 *
	 * @param cdsRuntime the CDS runtime
	 * @return the adapter
	 */
	Object createAdapter(CdsRuntime cdsRuntime);

	/**
	 * Indicates if this adapter is enabled. This offers the possibility to conditionally apply the
	 * adapter to runtime on the basis of some runtime condition.
	 *
	 * @return {@code true} if this adapter is enabled, {@code false} otherwise
	 */
	boolean isEnabled();
}
