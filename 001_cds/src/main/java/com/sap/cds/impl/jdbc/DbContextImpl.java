/*
 * Immutable DbContext built through Builder, which starts from generic defaults that callers
 * replace with setters before calling build. dbContext(DbType) returns one shared instance per
 * database type; types without a dedicated context, POSTGRES and OTHER included, get the generic
 * INSTANCE.
 */
package com.sap.cds.impl.jdbc;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.impl.jdbc.h2.H2Context;
import com.sap.cds.impl.jdbc.hana.HanaContext;
import com.sap.cds.impl.jdbc.sqlite.SqliteContext;
import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.impl.sql.TokenToSQLTransformer;

public class DbContextImpl implements DbContext {

	/**
	 * Generic context built from the Builder defaults with type OTHER; it is returned for
	 * unmatched types and by dbContext().
	 */
	private static final DbContext INSTANCE = DbContextImpl.create(DbType.OTHER).build();

	private final DbType type;
	private final TableNameResolver tableNameResolver;
	private final TokenToSQLTransformer.FunctionMapper functionMapper;
	private final StatementResolver statementResolver;
	private final ExceptionAnalyzer exceptionAnalyzer;
	private final CdsDataStoreConnector.Capabilities capabilities;

	private DbContextImpl(DbType type, TableNameResolver tableNameResolver,
			TokenToSQLTransformer.FunctionMapper functionMapper, StatementResolver statementResolver,
			ExceptionAnalyzer exceptionAnalyzer, CdsDataStoreConnector.Capabilities capabilities) {
		this.type = type;
		this.tableNameResolver = tableNameResolver;
		this.functionMapper = functionMapper;
		this.statementResolver = statementResolver;
		this.exceptionAnalyzer = exceptionAnalyzer;
		this.capabilities = capabilities;
	}

	/**
	 * Every call with the same type returns the same shared object, so callers get no fresh
	 * context here.
	 */
	public static DbContext dbContext(DbType dbType) {
		switch (dbType) {
		case HANA:
			return HanaContext.INSTANCE;
		case SQLITE:
			return SqliteContext.INSTANCE;
		case H2:
			return H2Context.INSTANCE;
		case POSTGRES:
		case OTHER:
		default:
			return INSTANCE;
		}
	}

	public static DbContext dbContext() {
		return INSTANCE;
	}

	@Override
	public DbType getDbType() {
		return type;
	}

	@Override
	public TableNameResolver getTableResolver() {
		return tableNameResolver;
	}

	@Override
	public TokenToSQLTransformer.FunctionMapper getFunctionMapper() {
		return functionMapper;
	}

	@Override
	public StatementResolver getStatementResolver() {
		return statementResolver;
	}

	@Override
	public ExceptionAnalyzer getExceptionAnalyzer() {
		return exceptionAnalyzer;
	}

	@Override
	public CdsDataStoreConnector.Capabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Entry point for custom contexts: start here, override components with setters, then call
	 * build.
	 */
	public static Builder create(DbType type) {
		return new Builder(type);
	}

	public static class Builder {

		private DbType type;
		/**
		 * Defaults are generic table naming, a plain FunctionMapper, a statement resolver that
		 * adds nothing, and anonymous exception analyzer and capabilities implementations with no
		 * overrides.
		 */
		private TableNameResolver tableNameResolver = new GenericTableNameResolver();
		private TokenToSQLTransformer.FunctionMapper functionMapper = new TokenToSQLTransformer.FunctionMapper();
		private StatementResolver statementResolver = new GenericStatementResolver();
		private ExceptionAnalyzer exceptionAnalyzer = new ExceptionAnalyzer() {
		};
		private CdsDataStoreConnector.Capabilities capabilities = new CdsDataStoreConnector.Capabilities() {
		};

		public Builder(DbType type) {
			this.type = type;
		}

		/**
		 * Each call makes a new context from the builder's current component objects, so two
		 * builds with no setter call in between share those instances.
		 */
		public DbContext build() {
			return new DbContextImpl(type, tableNameResolver, functionMapper, statementResolver, exceptionAnalyzer,
					capabilities);
		}

		/**
		 * Setters return this for chaining; a null argument is stored as is and later returned by
		 * the matching getter.
		 */
		public Builder setTableNameResolver(TableNameResolver tableNameResolver) {
			this.tableNameResolver = tableNameResolver;
			return this;
		}

		public Builder setStatementResolver(StatementResolver statementResolver) {
			this.statementResolver = statementResolver;
			return this;
		}

		public Builder setExceptionAnalyzer(ExceptionAnalyzer exceptionAnalyzer) {
			this.exceptionAnalyzer = exceptionAnalyzer;
			return this;
		}

		public Builder setFunctionMapper(TokenToSQLTransformer.FunctionMapper functionMapper) {
			this.functionMapper = functionMapper;
			return this;
		}

		public Builder setCapabilities(CdsDataStoreConnector.Capabilities capabilities) {
			this.capabilities = capabilities;
			return this;
		}

	}

}
