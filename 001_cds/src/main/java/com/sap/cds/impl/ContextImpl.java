/*
 * Holds the model, the database context and the session context in final fields, for code that
 * needs all three together. Instances can only be made through the static context factories.
 */
package com.sap.cds.impl;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.reflect.CdsModel;

/**
 *
 * Dedicated {@link Context} implementation holding model, database and session context.
 */
public class ContextImpl implements Context {

	private final CdsModel cdsModel;

	private final DbContext dbContext;

	private final SessionContext sessionContext;

	private ContextImpl(CdsModel model, DbContext dbContext, SessionContext sessionContext) {
		this.cdsModel = model;
		this.dbContext = dbContext;
		this.sessionContext = sessionContext;

	}

	public static Context context(CdsModel model, DbContext dbContext, SessionContext sessionContext) {
		return new ContextImpl(model, dbContext, sessionContext);
	}

	public static Context context(CdsModel model, DbContext dbContext) {
		// Without a given session, a default one built by SessionContext.create().build() is used.
		return new ContextImpl(model, dbContext, SessionContext.create().build());
	}

	@Override
	public CdsModel getCdsModel() {
		return this.cdsModel;
	}

	@Override
	public DbContext getDbContext() {
		return this.dbContext;
	}

	@Override
	public SessionContext getSessionContext() {
		return this.sessionContext;
	}

}
