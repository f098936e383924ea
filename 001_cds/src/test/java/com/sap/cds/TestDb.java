/*
 * Sets up a throwaway database for tests from a CSN model: the constructor reads the model,
 * creates tables and views, then wires a JDBCDataStoreConnector to a LocalTransactionManager
 * through the factory's shared connection supplier. createSchema walks every concrete entity and
 * creates a projection's source before the projection, through recursion and a set of done names.
 * tx brackets work with begin and commit, and query reads plain SQL on its own connection, not
 * through the transaction manager.
 */
package com.sap.cds;

import com.sap.cds.impl.JDBCDataStoreConnector;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.impl.persistence.JdbcPersistenceServiceConfiguration;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.transaction.impl.LocalTransactionManager;
import com.sap.cds.transaction.impl.LocalTransactionManagerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Test database: a CSN model from the class path, a schema made from it (a table per entity, a view
 * per projection, localized_de/fr_ views) and a data store connector with a local transaction manager.
 */
public class TestDb {

	public final CdsModel model;
	public final DataSource ds;
	public final LocalTransactionManager tm;
	public final JDBCDataStoreConnector connector;

	public TestDb(String csnResource, boolean draft, DataSource ds) {
		this.model = CdsModelReader.read(TestDb.class.getClassLoader().getResourceAsStream(csnResource), draft);
		this.ds = ds;
		// The DDL runs on a short-lived connection before tm exists, so it belongs to none of tm's
		// transactions.
		try (Connection conn = ds.getConnection()) {
			createSchema(conn, model);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		LocalTransactionManagerFactory factory = new LocalTransactionManagerFactory(ds);
		this.tm = factory.getTransactionManger();
		// Connector and tm share the factory's supplier, so the connector's statements take part
		// in tm's transactions.
		this.connector = new JDBCDataStoreConnector(model, factory.getConnectionSupplier(), tm);
	}

	public static TestDb h2(String csnResource) {
		org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
		// A random database name gives each TestDb its own H2 database, kept alive after the
		// schema connection closes by DB_CLOSE_DELAY=-1.
		ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		return new TestDb(csnResource, false, ds);
	}

	public static TestDb sqlite(String csnResource) throws Exception {
		File file = File.createTempFile("cds", ".db");
		file.deleteOnExit();
		org.sqlite.SQLiteDataSource ds = new org.sqlite.SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + file);
		return new TestDb(csnResource, false, ds);
	}

	/** Runs the action in a local transaction: committed when it returns, rolled back when it throws. */
	public <T> T tx(Supplier<T> action) {
		// begin is called before the try, so a failing begin never reaches rollback.
		tm.begin();
		try {
			T result = action.get();
			tm.commit();
			return result;
		} finally {
			// isActive limits rollback to a transaction still open, e.g. when the action or commit
			// threw; the exception then keeps propagating.
			if (tm.isActive()) {
				tm.rollback();
			}
		}
	}

	/** The runtime on this database, with the services and handlers that the model and the class path give. */
	public CdsRuntime runtime() {
		return CdsRuntimeConfigurer.create().cdsModel(model).configuration(JdbcPersistenceServiceConfiguration.create(ds))
				.serviceConfigurations().eventHandlerConfigurations().complete();
	}

	/** The first column of each row that the SQL selects. */
	public List<Object> query(String sql) throws SQLException {
		List<Object> values = new ArrayList<>();
		try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getObject(1));
			}
		}
		return values;
	}

	public static void createSchema(Connection conn, CdsModel model) throws SQLException {
		// Qualified names of the entities already created, so a source shared by several
		// projections gets one table.
		Set<String> done = new HashSet<>();
		try (Statement stmt = conn.createStatement()) {
			for (CdsEntity e : model.concreteEntities().collect(Collectors.toList())) {
				create(stmt, model, e, done);
			}
		}
	}

	private static void create(Statement stmt, CdsModel model, CdsEntity entity, Set<String> done) throws SQLException {
		// add returns false for a name already present, which ends the recursion at a source
		// created before.
		if (!done.add(entity.getQualifiedName())) {
			return;
		}
		String table = new SqlMapping(entity).tableName();
		Map<String, String> columns = columns(entity);
		if (!entity.query().isPresent()) {
			if (DraftUtils.isDraftEnabled(entity) && !DraftUtils.isDraftView(entity)) {
				// the data store derives these of an active entity from its drafts table
				columns.keySet().removeAll(Arrays.asList("IsActiveEntity", "HasActiveEntity", "HasDraftEntity", "DraftAdministrativeData_DraftUUID"));
			}
			// Key columns in element order, e.g. key ID gives "ID" and key association author with
			// key ID gives "author_ID"; with no keys the PRIMARY KEY clause is left out.
			String pk = entity.keyElements().flatMap(k -> columns(k).keySet().stream()).collect(Collectors.joining(", "));
			String cols = columns.entrySet().stream().map(c -> c.getKey() + " " + c.getValue()).collect(Collectors.joining(", "));
			stmt.execute("CREATE TABLE " + table + " (" + cols + (pk.isEmpty() ? "" : ", PRIMARY KEY (" + pk + ")") + ")");
			return;
		}
		CqnSelect query = entity.query().get();
		// The source is the first segment of the from reference and is created first, since the
		// view selects from its table.
		CdsEntity source = model.getEntity(query.from().asRef().firstSegment());
		create(stmt, model, source, done);
		Map<String, String> alias = new LinkedHashMap<>();
		// Maps each selected reference's display name to its path joined by _, e.g. title selected
		// as name maps name to title; view columns without an entry are selected under their own
		// name.
		query.items().stream().filter(i -> i.isValue() && i.asValue().value().isRef()).map(i -> i.asValue())
				.forEach(v -> alias.put(v.displayName(), String.join("_", v.value().asRef().segments().stream()
						.map(s -> s.id()).collect(Collectors.toList()))));
		String names = String.join(", ", columns.keySet());
		String from = new SqlMapping(source).tableName();
		stmt.execute("CREATE VIEW " + table + " (" + names + ") AS SELECT " + columns.keySet().stream()
				.map(c -> alias.getOrDefault(c, c)).collect(Collectors.joining(", ")) + " FROM " + from);
		CdsEntity texts = model.findEntity(source.getQualifiedName() + "_texts").orElse(null);
		// Only projections named localized.… whose source has a _texts entity get the per-language
		// views.
		if (texts != null && entity.getQualifiedName().startsWith("localized.")) {
			Set<String> translated = columns(texts).keySet();
			// Joins on every text key except locale, e.g. text keys locale and ID give " AND t.ID
			// = b.ID".
			String on = texts.keyElements().map(CdsElement::getName).filter(k -> !k.equals("locale"))
					.map(k -> " AND t." + k + " = b." + k).collect(Collectors.joining());
			String select = columns.keySet().stream()
					.map(c -> translated.contains(c) && !texts.getElement(c).isKey() ? "COALESCE(t." + c + ", b." + c + ")" : "b." + c)
					.collect(Collectors.joining(", "));
			for (String lang : new String[] { "de", "fr" }) {
				// The language goes right after localized_, e.g. localized_X becomes
				// localized_de_X and localized_fr_X.
				stmt.execute("CREATE VIEW " + table.replaceFirst("localized_", "localized_" + lang + "_") + " (" + names
						+ ") AS SELECT " + select + " FROM " + from + " b LEFT JOIN " + new SqlMapping(texts).tableName()
						+ " t ON t.locale = '" + lang + "'" + on);
			}
		}
	}

	/** Column names and SQL types of an entity's persisted elements; a managed association gives its foreign keys. */
	public static Map<String, String> columns(CdsEntity entity) {
		Map<String, String> columns = new LinkedHashMap<>();
		entity.concreteElements().forEach(e -> columns.putAll(columns(e)));
		return columns;
	}

	private static Map<String, String> columns(CdsElement element) {
		Map<String, String> columns = new LinkedHashMap<>();
		if (element.getType().isSimple()) {
			columns.put(SqlMapping.columnName(element), sqlType(element.getType()));
		} else if (element.getType().isAssociation()) {
			CdsAssociationType assoc = element.getType();
			// Only associations without an on condition get foreign key columns; one with an on
			// condition adds none.
			if (!assoc.onCondition().isPresent()) {
				// Each target key's columns get the association name as prefix, recursing when a
				// key is itself an association.
				assoc.keys().forEach(k -> columns(k).forEach((c, t) -> columns.put(element.getName() + "_" + c, t)));
			}
		}
		return columns;
	}

	private static String sqlType(CdsSimpleType type) {
		Object length = type.get("length");
		switch (type.getType()) {
		case UUID:
			return "NVARCHAR(36)";
		case STRING:
			return "NVARCHAR(" + (length != null ? length : 5000) + ")";
		case LARGE_STRING:
			return "NCLOB";
		case INTEGER64:
			return "BIGINT";
		case DECIMAL:
			Object precision = type.get("precision");
			// With a precision the scale is used too, e.g. precision 10 and scale 2 give
			// DECIMAL(10, 2); without one it falls back to DECIMAL(34, 10), like DECIMAL_FLOAT.
			return precision != null ? "DECIMAL(" + precision + ", " + type.get("scale") + ")" : "DECIMAL(34, 10)";
		case DECIMAL_FLOAT:
			return "DECIMAL(34, 10)";
		case DATETIME:
		case TIMESTAMP:
			return "TIMESTAMP(7)";
		case BINARY:
			return "VARBINARY(5000)";
		case LARGE_BINARY:
			return "BLOB";
		default: // INTEGER, DOUBLE, BOOLEAN, DATE, TIME
			// The enum constant's name serves as SQL type, e.g. INTEGER or BOOLEAN.
			return type.getType().name();
		}
	}
}
