/*
 * Checks that statements referring to isbn, either on books or along the author path, are rejected
 * with CqnValidationException. The update runs in an open transaction to show that this rejection
 * does not mark it rollback-only, and the finally rolls the transaction back either way.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsDataStore;
import com.sap.cds.TestDb;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnValidationException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CqnValidatorTest {

	static TestDb db = TestDb.h2("db/bookshop.json");

	@Test
	void invalidStatements() {
		CdsDataStore store = db.connector.connect();
		assertThrows(CqnValidationException.class, () -> store.execute(Select.from("my.Books").where(CQL.get("isbn").eq("1"))));
		assertThrows(CqnValidationException.class, () -> store.execute(Select.from("my.Books").columns("title").orderBy(List.of(CQL.get("author.isbn").asc()))));
		db.tm.begin();
		try {
			assertThrows(CqnValidationException.class, () -> store.execute(Update.entity(db.model.getEntity("my.Books")).data(Map.of("isbn", "1"))));
			assertFalse(db.tm.isRollbackOnly());
		} finally {
			db.tm.rollback();
		}
	}
}
