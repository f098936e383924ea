/*
 * Checks inserts, upserts, updates and deletes on the H2 bookshop: deep writes through
 * compositions, managed fields filled from the session user, batch results, and how constraint
 * violations affect the transaction. The write test runs its writes inside db.tx.
 * batchesAndProjections begins a transaction itself and rolls it back in finally, so none of its
 * rows remain. The book helper reads one book with its author and reviews, and later assertions in
 * the same transaction see the earlier writes.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsDataStore;
import com.sap.cds.ConstraintViolationException;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.TestDb;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.reflect.CdsEntity;

import java.sql.BatchUpdateException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CdsDataStoreWriteTest {

	static TestDb db = TestDb.h2("db/bookshop.json");
	CdsEntity books = db.model.getEntity("my.Books");
	/**
	 * alice becomes modifiedBy on writes until setSessionContext switches the user to bob.
	 */
	CdsDataStore store = db.connector.connect(SessionContext.create().userId("alice").build());

	/**
	 * All elements plus the author's name and the review ratings; null when no book has that ID.
	 */
	Row book(int id) {
		return store.execute(Select.from("my.Books").columns(CQL.star(), CQL.to("author").expand("name"), CQL.to("reviews").expand("rating"))
				.where(CQL.get("ID").eq(id))).first().orElse(null);
	}

	@Test
	void write() {
		db.tx(() -> {
			store.execute(Insert.into(db.model.getEntity("my.Authors")).entry(Map.of("ID", 7, "name", "Seven")));
			Result r = store.execute(Insert.into(books).entries(List.of(
					Map.of("ID", 1, "title", "A", "author", Map.of("ID", 7), "reviews", List.of(Map.of("rating", 1), Map.of("rating", 2))),
					Map.of("ID", 2, "title", "B", "stock", 3))));
			// The count is 2, so the nested reviews are not counted, only the two book entries.
			assertEquals(2, r.rowCount());
			Row a = book(1);
			assertEquals(Map.of("name", "Seven"), a.get("author"));
			assertEquals(2, ((List<?>) a.get("reviews")).size());
			// Book 1 got no stock and so has the default 10; book 2 keeps the given 3.
			assertEquals(10, a.get("stock"));
			assertEquals("alice", a.get("modifiedBy"));
			assertNotNull(a.get("createdAt"));
			assertEquals(3, book(2).get("stock"));

			// upsert replaces an existing row with its compositions and inserts a new one
			store.execute(Upsert.into(books).entries(List.of(Map.of("ID", 1, "title", "A2"), Map.of("ID", 3, "title", "C"))));
			// The upsert entry for book 1 lists no reviews, so replacing the row leaves an empty
			// list.
			assertEquals(List.of(), book(1).get("reviews"));
			assertEquals("C", book(3).get("title"));

			store.setSessionContext(SessionContext.create().userId("bob").build());
			// The ID in the data selects the row, and the reviews list replaces whatever book 2
			// had with the single rating 9.
			assertEquals(1, store.execute(Update.entity(books).data(Map.of("ID", 2, "title", "B2", "reviews", List.of(Map.of("rating", 9))))).rowCount());
			Row b = book(2);
			assertEquals("B2", b.get("title"));
			assertEquals("bob", b.get("modifiedBy"));
			assertEquals(List.of(Map.of("rating", 9)), b.get("reviews"));

			assertEquals(1, store.execute(Delete.from(books).byId(2)).rowCount());
			// Deleting book 2 removes its review, and book 1 lost its reviews in the upsert, so no
			// review remains.
			assertEquals(0, store.execute(Select.from("my.Reviews")).rowCount());
			return null;
		});
		assertThrows(ConstraintViolationException.class, () -> db.tx(() -> store.execute(Insert.into(books).entry(Map.of("ID", 3)))));
		// a timestamp given as a date alone
		assertThrows(CdsDataException.class, () -> db.tx(() -> store.execute(Insert.into(books).entry(Map.of("ID", 4, "createdAt", "2020-01-01")))));
	}

	@Test
	void batchesAndProjections() {
		CdsEntity catalog = db.model.getEntity("CatalogService.Books");
		db.tm.begin();
		try {
			// writes through a plain projection land in its entity
			store.execute(Insert.into(catalog).entries(List.of(Map.of("ID", 21, "title", "X"), Map.of("ID", 22, "title", "Y"), Map.of("ID", 23))));
			assertEquals(1, store.execute(Update.entity(catalog).data(Map.of("stock", 5)).where(CQL.get("ID").eq(21))).rowCount());
			assertEquals(5, store.execute(Select.from("CatalogService.Books").where(CQL.get("ID").eq(21))).single().get("stock"));

			// One update per parameter map: id 21 matches one row and id 99 none, giving a batch
			// count of 2 with row counts 1 and 0.
			Result r = store.execute(Update.entity(books).data(Map.of("title", "Z")).where(CQL.get("ID").eq(CQL.param("id"))),
					List.of(Map.of("id", 21), Map.of("id", 99)));
			assertEquals(2, r.batchCount());
			assertEquals(1, r.rowCount(0));
			assertEquals(0, r.rowCount(1));
			// update without data counts the matching rows
			assertEquals(1, store.execute(Update.entity(books).data(Map.of()).where(CQL.get("title").eq("Z"))).rowCount());
			// Without an index, rowCount sums the batch: one row each for 21 and 22.
			assertEquals(2, store.execute(Delete.from(books).where(CQL.get("ID").eq(CQL.param("id"))), List.of(Map.of("id", 21), Map.of("id", 22))).rowCount());

			// a duplicate key in a single insert leaves the transaction intact, in a batch it marks it rollback-only
			assertThrows(ConstraintViolationException.class, () -> store.execute(Insert.into(books).entry(Map.of("ID", 23))));
			assertFalse(db.tm.isRollbackOnly());
			assertThrows(ConstraintViolationException.class, () -> store.execute(Insert.into(books).entries(List.of(Map.of("ID", 30), Map.of("ID", 30)))));
			assertTrue(db.tm.isRollbackOnly());
			// a driver that counts the refused entry as 0
			assertEquals("Unique constraint violated when inserting into my.Books(31)", new BatchUpdateExceptionHandler(books)
					.constraintViolation(List.of(Map.of("ID", 30), Map.of("ID", 31)), 0, new BatchUpdateException(new int[] { 1, 0 })).getMessage());
		} finally {
			// Discards every row this test wrote, including after a failed assertion.
			db.tm.rollback();
		}
	}
}
