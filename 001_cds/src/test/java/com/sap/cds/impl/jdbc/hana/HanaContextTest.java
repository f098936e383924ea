/*
 * Checks the SQL the data store generates for HANA, the client info it sets for each session, and
 * how HANA error codes map to exceptions and to rollback-only marking. Every execute adds exactly
 * one entry to sql before failing, so the indexes follow the order of the executes. The fields are
 * test state shared between the proxy, the stub transaction manager and the assertions.
 */
package com.sap.cds.impl.jdbc.hana;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsException;
import com.sap.cds.CdsLockTimemoutException;
import com.sap.cds.ConstraintViolationException;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.JDBCDataStoreConnector;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.transaction.TransactionManager;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * No HANA here: the connection only reports itself as HANA, records the SQL it is given and fails
 * with the error the test sets.
 */
class HanaContextTest {

	final List<String> sql = new ArrayList<>();
	final Map<Object, Object> clientInfo = new HashMap<>();
	/**
	 * Thrown by every prepareStatement; each step sets it before its execute.
	 */
	SQLException error;
	/**
	 * Set by the stub transaction manager when the store marks the transaction rollback-only.
	 */
	boolean rollbackOnly;

	Connection hana() {
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMetaData":
				// Every DatabaseMetaData call answers HDB, so the product checks see HANA.
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, (p2, m2, a2) -> "HDB");
			case "setClientInfo":
				clientInfo.put(a[0], a[1]);
				return null;
			case "prepareStatement":
				sql.add((String) a[0]);
				throw error;
			default:
				// Void calls such as close therefore do nothing.
				return m.getReturnType() == boolean.class ? false : null;
			}
		});
	}

	@Test
	void hanaSql() {
		CdsModel model = CdsModel.read(getClass().getClassLoader().getResourceAsStream("db/bookshop.json"));
		CdsEntity books = model.getEntity("my.Books");
		// Reports an active transaction and records setRollbackOnly in the field above.
		TransactionManager tm = new TransactionManager() {
			public boolean isActive() { return true; }
			public void setRollbackOnly() { rollbackOnly = true; }
		};
		// this::hana acts as the data source; each connection it hands out is a new proxy over the
		// same fields.
		CdsDataStore store = new JDBCDataStoreConnector(model, this::hana, tm)
				.connect(SessionContext.create().locale(Locale.GERMANY).userId("bob").build());
		// Connecting with a session stores its locale as de_DE and its user as client info.
		assertEquals("de_DE", clientInfo.get("LOCALE"));
		assertEquals("bob", clientInfo.get("APPLICATIONUSER"));

		// the localized view with the locale as parameter, the lock with its wait time
		error = new SQLException("lock wait timeout", "HY000", 146);
		assertThrows(CdsLockTimemoutException.class, () -> store.execute(Select.from("my.Books").columns("title").where(CQL.get("ID").eq(1)).lock(5)));
		// The view parameter carries only the language, de, not de_DE.
		assertEquals("SELECT T0.title FROM localized_my_Books T0 WHERE T0.ID = ? FOR UPDATE WAIT 5 with parameters('LOCALE' = 'de')", sql.get(0));
		error = new SQLException("unique constraint violated", "HY000", 301);
		// Code 301 is a constraint violation; for this single insert it leaves rollbackOnly false.
		assertThrows(ConstraintViolationException.class, () -> store.execute(Insert.into(books).entry(Map.of("ID", 1))));
		// Four values are bound although the entry gives only ID.
		assertTrue(sql.get(1).endsWith("VALUES (?, ?, ?, ?)"));
		assertFalse(rollbackOnly);
		error = new SQLException("lock wait timeout", "HY000", 146);
		// The same code 146 on an update is a plain CdsException, and unlike the insert it marks
		// the transaction rollback-only.
		assertThrows(CdsException.class, () -> store.execute(Update.entity(books).data(Map.of("title", "x")).where(CQL.get("ID").eq(1))));
		assertTrue(sql.get(2).endsWith("WHERE ID = ? with parameters('LOCALE' = 'de')"));
		assertTrue(rollbackOnly);

		// An empty session clears LOCALE from the client info, so the next select reads my_Books
		// without the localized view or its parameter.
		store.setSessionContext(SessionContext.create().build());
		assertNull(clientInfo.get("LOCALE"));
		assertThrows(CdsException.class, () -> store.execute(Select.from("my.Books").columns("title").where(CQL.get("ID").eq(1))));
		assertEquals("SELECT T0.title FROM my_Books T0 WHERE T0.ID = ?", sql.get(3));
	}
}
