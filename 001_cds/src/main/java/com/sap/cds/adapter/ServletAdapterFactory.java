package com.sap.cds.adapter;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.runtime.CdsRuntime;

import javax.servlet.Servlet;

/**
 * Can be used to register servlet based adapters.
 *
 * @see AdapterFactory
 */
public interface ServletAdapterFactory extends AdapterFactory {
	/**
	 * Narrows the return type to Servlet, so callers that know they hold a ServletAdapterFactory
	 * can register the result directly as a servlet without casting.
	 */
	@Override
	Servlet createAdapter(CdsRuntime cdsRuntime);

	/**
	 * Returns the URL mappings of the servlet.
	 *
	 * @param model the CDS model where the adapter is based on
	 * @return mappings the servlet should match
	 */
	String[] getMappings(CdsModel model);

	/**
	 * Servlet path needs to indicate the publicly relevant resource structure. Typically this is
	 * used to reference the sub-paths corresponding to the services of the CDS model.
	 *
	 * @param cdsModel the CDS model where the adapter is based on
	 * @return servlet path indicating the publicly relevant resource structure
	 */
	UrlResourcePath getServletPath(CdsModel cdsModel);

	/**
	 * A servlet base path is the part of the URL after {@code /<app-context>}.
	 *
	 * @return the base path of the servlet
	 */
	String getBasePath();
}
