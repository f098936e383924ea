/*
 * Runs selects against an H2 bookshop database and checks what comes back: CQN written as JSON or
 * built with CQL, paths, search, expressions, expands, locks and localized texts, plus the rules
 * for single, first and the inline count. Both tests share one static TestDb. The BeforeAll method
 * inserts, in one transaction, two authors and three books; book 10 has two reviews and a German
 * text. Every assertion counts on exactly that data, and no test here writes to it.
 */
package com.sap.cds.impl;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsDataStore;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.TestDb;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.impl.SelectBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CdsDataStoreSelectTest {

	/**
	 * Static, so that the BeforeAll method and both tests work on the same database and data.
	 */
	static TestDb db = TestDb.h2("db/bookshop.json");

	interface Titled {
		String getTitle();
	}

	/**
	 * Typed view for Row.as: its getters read the title and reviews elements of a row.
	 */
	interface Book extends Titled {
		List<Map<String, Object>> getReviews();
	}

	@BeforeAll
	static void data() {
		CdsDataStore store = db.connector.connect();
		db.tx(() -> {
			store.execute(Insert.into(db.model.getEntity("my.Authors")).entries(List.of(Map.of("ID", 1, "name", "Emily"), Map.of("ID", 2, "name", "Poe"))));
			// Deep insert: the author given only by ID links each book to an existing author, and
			// reviews and texts go in as child rows.
			return store.execute(Insert.into(db.model.getEntity("my.Books")).entries(List.of(
					Map.of("ID", 10, "title", "Wuthering Heights", "author", Map.of("ID", 1),
							"reviews", List.of(Map.of("rating", 5), Map.of("rating", 4)),
							"texts", List.of(Map.of("locale", "de", "title", "Sturmhoehe"))),
					Map.of("ID", 11, "title", "The Raven", "author", Map.of("ID", 2)),
					Map.of("ID", 12, "title", "Eleonora", "author", Map.of("ID", 2)))));
		});
	}

	static List<Object> titles(Result result) {
		return result.stream().map(r -> r.get("title")).collect(toList());
	}

	@Test
	void select() {
		CdsDataStore store = new JDBCDataStoreConnector(db.model, db.ds, db.tm).connect();
		// Poe has Eleonora and The Raven; sorted by title descending that is The Raven, then
		// Eleonora, and offset 1 with one row leaves Eleonora, while the count ignores the limit
		// and gives 2.
		Result r = store.execute(Select.cqn("""
				{"SELECT": {"from": {"ref": ["my.Books"]}, "columns": [{"ref": ["ID"]}, {"ref": ["title"]}],
				 "where": [{"ref": ["author", "name"]}, "=", {"val": "Poe"}], "orderBy": [{"ref": ["title"], "sort": "desc"}],
				 "limit": {"rows": {"val": 1}, "offset": {"val": 1}}, "count": true}}"""));
		assertEquals(2, r.inlineCount());
		assertEquals(List.of(Map.of("ID", 12, "title", "Eleonora")), r.list());
		// Parameter 0 is bound to the 11 passed to execute, and the JSON holds only the selected
		// title.
		assertEquals("[{\"title\":\"The Raven\"}]", store.execute(Select.from("my.Books").columns("title").where(CQL.get("ID").eq(CQL.param("0"))), 11).toJson());
		// The path starts at the author with ID 2 and follows books, so it yields Poe's two books.
		assertEquals(List.of("Eleonora", "The Raven"), titles(store.execute(Select.cqn("""
				{"SELECT": {"from": {"ref": [{"id": "my.Authors", "where": [{"ref": ["ID"]}, "=", {"val": 2}]}, "books"]},
				 "columns": [{"ref": ["title"]}], "orderBy": [{"ref": ["title"]}]}}"""))));
		// No title contains emily, so the match on book 10 comes through its author, Emily.
		assertEquals(10, store.execute(Select.from("my.Books").columns("ID").search("emily")).single().get("ID"));
		// a containment test beside a comparison, in one expression
		assertEquals(List.of(Map.of("title", "The Raven", "raven", 1)), store.execute(Select.cqn("""
				{"SELECT": {"from": {"ref": ["my.Books"]}, "columns": [{"ref": ["title"]}, {"xpr": ["case", "when", {"ref": ["ID"]}, ">", {"val": 10},
				 "and", {"func": "contains", "args": [{"ref": ["title"]}, {"val": "Rav"}]}, "then", {"val": 1}, "else", {"val": 0}, "end"], "as": "raven"}],
				 "where": [{"ref": ["ID"]}, "=", {"val": 11}]}}""")).list());

		// star and $key, a to-one expand (run as inline) and an eager to-many expand
		Row row = store.execute(Select.from("my.Books").columns(CQL.star(), CQL.to("author").expand("name"),
				((ExpandBuilder<?>) CQL.to("reviews").expand("rating")).orderBy(List.of(CQL.get("rating").asc())))
				.where(CQL.get("$key").eq(10))).first().get();
		// No stock was inserted, so 10 is the model's default.
		assertEquals(10, row.get("stock"));
		assertEquals(Map.of("name", "Emily"), row.get("author"));
		// The expand orders by rating ascending, so 4 comes before 5 although they were inserted
		// as 5, 4.
		assertEquals(List.of(Map.of("rating", 4), Map.of("rating", 5)), row.get("reviews"));

		// a lazy to-many expand loads on first access, also through a typed row
		Row lazy = store.execute(Select.from("my.Books").columns(CQL.get("ID"), CQL.get("title"),
				((ExpandBuilder<?>) CQL.to("reviews").expand()).lazy(true)).where(CQL.get("ID").eq(10))).single();
		// Until it is accessed, the value is an unloaded Lazy, and toJson leaves it out.
		assertFalse(((Lazy) lazy.get("reviews")).isLoaded());
		assertFalse(lazy.toJson().contains("reviews"));
		Book book = lazy.as(Book.class);
		assertEquals("Wuthering Heights", book.getTitle());
		// Reading reviews through the typed view loads them, giving book 10's two reviews.
		assertEquals(2, book.getReviews().size());
		// and, like an eager one, keeps what is written to it
		book.getReviews().remove(0);
		assertEquals(1, book.getReviews().size());

		// over a subselect, with a lock without a timeout
		assertEquals(3, db.tx(() -> store.execute(Select.cqn("""
				{"SELECT": {"from": {"SELECT": {"from": {"ref": ["my.Books"]}}}, "columns": [{"ref": ["ID"]}], "forUpdate": {}}}""")).rowCount()));

		// Book 10 gets its German title; the others have no German text and keep their own.
		CdsDataStore de = db.connector.connect(SessionContext.create().locale(Locale.GERMAN).build());
		assertEquals(List.of("Sturmhoehe", "The Raven", "Eleonora"), titles(de.execute(Select.from("my.Books").orderBy(List.of(CQL.get("ID").asc())))));
	}

	@Test
	void resultRules() {
		CdsDataStore store = db.connector.connect();
		// single fails for three rows and again for none, while first on no rows is only an empty
		// Optional.
		assertThrows(NonUniqueResultException.class, () -> store.execute(Select.from("my.Books")).single());
		Result none = store.execute(Select.from("my.Books").where(CQL.get("ID").eq(0)));
		assertThrows(EmptyResultException.class, none::single);
		assertFalse(none.first().isPresent());
		// the inline count comes from the rows while fewer than top come back, else from a count query
		assertEquals(3, store.execute(SelectBuilder.from("my.Books").columns("ID").limit(5).inlineCount()).inlineCount());
		assertEquals(3, store.execute(SelectBuilder.from("my.Books").columns("ID").limit(2).inlineCount()).inlineCount());
		// a lazy to-one expand is a row loaded on first access
		Row lazy = store.execute(Select.from("my.Books").columns(CQL.get("ID"),
				((ExpandBuilder<?>) CQL.to("author").expand()).lazy(true)).where(CQL.get("ID").eq(11))).single();
		// Reading author loads Poe, the author of book 11.
		assertEquals("Poe", ((Map<?, ?>) lazy.get("author")).get("name"));
		// one that lists element refs is resolved to an inline and loaded at once
		lazy = store.execute(Select.from("my.Books").columns(CQL.get("ID"),
				((ExpandBuilder<?>) CQL.to("author").expand("name")).lazy(true)).where(CQL.get("ID").eq(11))).single();
		// The listed name element turns the lazy expand into an inline, so author already holds
		// just name.
		assertEquals(Map.of("name", "Poe"), lazy.get("author"));
	}
}
