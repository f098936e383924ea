package com.sap.cds.impl;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.reflect.CdsModel;

/**
 * Used by JDBC parameter handlers and statement builders to provide context data like model or connection specific metadata.
 * 
 */
public interface Context {

	public CdsModel getCdsModel();

	public DbContext getDbContext();

	/**
	 * The two-argument ContextImpl factory supplies a new default session.
	 */
	public SessionContext getSessionContext();

}
