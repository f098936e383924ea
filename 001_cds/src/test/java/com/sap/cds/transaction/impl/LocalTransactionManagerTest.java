/*
 * Tests LocalTransactionManager with an H2 database over the bookshop model: commit, rollback and
 * rollback-only in sequence, the errors raised outside or inside a transaction, and a row lock
 * timeout between two transactions. The database object is static, so all tests of the class use
 * the same store and transaction manager.
 */
package com.sap.cds.transaction.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsException;
import com.sap.cds.CdsLockTimemoutException;
import com.sap.cds.TestDb;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.transaction.RollbackException;
import com.sap.cds.transaction.TransactionException;
import com.sap.cds.transaction.TransactionRequiredException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LocalTransactionManagerTest {

	static TestDb db = TestDb.h2("db/bookshop.json");
	CdsEntity authors = db.model.getEntity("my.Authors");
	CdsDataStore store = db.connector.connect();
	LocalTransactionManager tm = db.tm;

	/**
	 * Plain selects work without an active transaction, so count can run after commit or rollback
	 * too.
	 */
	long count() {
		return store.execute(Select.from("my.Authors")).rowCount();
	}

	@Test
	void transactions() {
		tm.begin();
		store.execute(Insert.into(authors).entry(Map.of("ID", 1)));
		// The uncommitted insert is already visible to the same store inside its transaction.
		assertEquals(1, count());
		tm.commit();
		assertFalse(tm.isActive());
		tm.begin();
		store.execute(Insert.into(authors).entry(Map.of("ID", 2)));
		tm.rollback();
		// Rolled back, so the count stays at 1.
		assertEquals(1, count());
		tm.begin();
		store.execute(Insert.into(authors).entry(Map.of("ID", 3)));
		// After setRollbackOnly, commit throws RollbackException and the row with ID 3 is not
		// kept.
		tm.setRollbackOnly();
		assertTrue(tm.isRollbackOnly());
		assertThrows(RollbackException.class, tm::commit);
		assertEquals(1, count());
	}

	@Test
	void errors() {
		// Inserts, commit and a locking select need an active transaction, unlike the plain select
		// in count.
		assertThrows(TransactionRequiredException.class, () -> store.execute(Insert.into(authors).entry(Map.of("ID", 9))));
		assertThrows(TransactionRequiredException.class, tm::commit);
		assertThrows(TransactionRequiredException.class, () -> store.execute(Select.from("my.Authors").lock(1)));
		tm.begin();
		// A second begin inside an active transaction is rejected.
		assertThrows(TransactionException.class, tm::begin);
		// A statement the database rejects marks the transaction rollback-only, so the test ends
		// it with rollback.
		assertThrows(CdsException.class, () -> store.execute(Insert.into(authors).entry(Map.of("ID", "x"))));
		assertTrue(tm.isRollbackOnly());
		tm.rollback();
	}

	@Test
	void lockTimeout() throws Exception {
		CdsEntity books = db.model.getEntity("my.Books");
		// The book row is inserted in its own transaction first so the update below has a row to
		// lock.
		db.tx(() -> store.execute(Insert.into(books).entry(Map.of("ID", 1))));
		tm.begin();
		try {
			store.execute(Update.entity(books).data(Map.of("title", "x")).where(CQL.get("ID").eq(1)));
			// another transaction waits for the row lock until H2's lock timeout
			CompletableFuture.supplyAsync(() -> assertThrows(CdsLockTimemoutException.class,
					() -> db.tx(() -> store.execute(Select.from("my.Books").lock(1))))).get(10, TimeUnit.SECONDS);
		} finally {
			// Rolling back releases the row lock and undoes the update, whatever the outcome.
			tm.rollback();
		}
	}
}
