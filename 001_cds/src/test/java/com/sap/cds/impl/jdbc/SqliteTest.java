/*
 * Runs the bookshop model on SQLite and checks where its dialect differs: how substring is
 * rendered, decimal and timestamp values, deep insert and expand, localized comparison, locks and
 * duplicate keys. The SQL text is checked through JDBCDataSourceAdapter with a SQLite db context,
 * without executing it; the other checks execute against the store.
 */
package com.sap.cds.impl.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsDataStore;
import com.sap.cds.ConstraintViolationException;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.TestDb;
import com.sap.cds.impl.ContextImpl;
import com.sap.cds.impl.JDBCDataSourceAdapter;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqliteTest {

	@Test
	void selectAndInsert() throws Exception {
		TestDb db = TestDb.sqlite("db/bookshop.json");
		CdsEntity books = db.model.getEntity("my.Books");
		CdsDataStore store = db.connector.connect();
		db.tx(() -> store.execute(Insert.into(books).entries(List.of(Map.of("ID", 1, "title", "Raven", "price", 9.5,
				"reviews", List.of(Map.of("rating", 5)), "texts", List.of(Map.of("locale", "fr", "title", "Corbeau")))))));
		Select<?> select = Select.from("my.Books").columns(CQL.get("price"), CQL.get("createdAt"),
				CQL.func("substring", CQL.get("title"), CQL.literal(2), CQL.literal(3)).as("s"), CQL.to("reviews").expand("rating"));
		// The CQN start counts from 0 while SQLite's substr counts from 1, so the start gets 1
		// added: 2 becomes 3, and Raven yields ven.
		assertTrue(new JDBCDataSourceAdapter(ContextImpl.context(db.model, DbContextImpl.dbContext(DbType.SQLITE))).process(select)
				.sql().contains(" substr(T0.title, ? + 1, ?)"));
		Row row = store.execute(select).single();
		assertEquals("ven", row.get("s"));
		// price comes back as a BigDecimal, and compareTo ignores scale, so 9.5 matches however
		// many decimals the driver returns.
		assertEquals(0, new BigDecimal("9.5").compareTo((BigDecimal) row.get("price")));
		assertNotNull(row.get("createdAt"));
		assertEquals(List.of(Map.of("rating", 5)), row.get("reviews"));
		// with a locale, conditions compare without case, on the localized view
		CdsDataStore fr = db.connector.connect(SessionContext.create().locale(Locale.FRENCH).build());
		// The lower-case corbeau still finds the French title Corbeau.
		assertEquals("Corbeau", fr.execute(Select.from("my.Books").columns("title").where(CQL.get("title").eq("corbeau"))).single().get("title"));
		// SQLite has no row locks: a lock adds no clause
		assertEquals(1, db.tx(() -> store.execute(Select.from("my.Books").lock(5))).rowCount());
		// SQLite reports a duplicate key by error code only
		assertThrows(ConstraintViolationException.class, () -> db.tx(() -> store.execute(Insert.into(books).entry(Map.of("ID", 1)))));
	}
}
