package com.sap.cds.services.utils.info;

import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Implement this interface to provide runtime information to the running
 * application.
 */
public interface CdsInfo {

	/**
	 * These are the levels of detail a caller can request from info.
	 */
	public enum Details {
		/**
		 * Minimal details, present always
		 */
		LOW,

		/**
		 * Detailed information presented optionally or with special content type
		 */
		MEDIUM,

		/**
		 * Information stored outside or supplied on demand.
		 * Has potentially the "slowest" access for all info details.
		 */
		HIGH;
	}

	/**
	 * The CDS info name.
	 * 
	 * @return the name of the CDS info
	 */
	public String name();

	/**
	 * The supplied information for the requested details may be differently
	 * structured, e.g. just a <code>String</code> or a {@link java.util.Map}.
	 * 
	 * @param flavor the information to be retrieved
	 * @return the requested information
	 */
	public Object info(Details flavor);
	
	/**
	 * The default ignores the runtime, so implementations that need it must override this method.
	 */
	public default void setRuntime(CdsRuntime runtime) {}
	
}
