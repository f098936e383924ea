/*
 * A concrete application service that only passes its name to CdsServiceBaseImpl and inherits all
 * of its statement-running behaviour.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.services.cds.ApplicationService;

public class ApplicationServiceImpl extends CdsServiceBaseImpl implements ApplicationService {

	public ApplicationServiceImpl(String name) {
		super(name);
	}

}
