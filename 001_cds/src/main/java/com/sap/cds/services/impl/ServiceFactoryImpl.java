/*
 * Creates ServiceImpl instances by name, optionally passing a delegator through to the
 * constructor.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceFactory;

public class ServiceFactoryImpl implements ServiceFactory {

	@Override
	public Service create(String name) {
		return new ServiceImpl(name);
	}

	@Override
	public Service create(String name, Service delegator) {
		return new ServiceImpl(name, delegator);
	}
}
