/*
 * Runs the draft service on a fresh in-memory H2 database per test and checks the whole draft
 * life. It covers new drafts, patches, reads that mix active rows with the current user's drafts,
 * save, edit, prepare and cancel, locks between users, and removal of expired drafts by gcDrafts
 * and by the timer. Every call goes through as, which runs it in a request context for a named
 * user. read flattens results to sorted strings, and age backdates the drafts so that their locks
 * time out and they count as expired.
 */
package com.sap.cds.services.impl.draft;

import static com.sap.cds.services.impl.runtime.CdsRuntimeTest.assertStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.cds.Result;
import com.sap.cds.TestDb;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DraftServiceTest {

	/**
	 * Kept as a field so that age can write to the same database through a connection of its own.
	 */
	private final JdbcDataSource ds = new JdbcDataSource();
	private TestDb db;
	private CdsRuntime runtime;
	private DraftService service;
	private CdsEntity books;
	private CdsEntity items;

	@BeforeEach
	public void start() throws Exception {
		// A random name gives each test an empty database; DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive between connections, so rows written by the service and by age stay
		// visible.
		ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		db = new TestDb("draft/books.json", true, ds);
		runtime = db.runtime();
		// Fires the prepared lifecycle event before the draft service is used.
		prepared();
		service = runtime.getServiceCatalog().getService(DraftService.class, "S");
		books = db.model.getEntity("S.Books");
		items = db.model.getEntity("S.Items");
	}

	@Test
	public void newDraftPatchAndRead() {
		as("alice", s -> s.run(Insert.into(books).entries(List.of(Map.of("ID", 1, "title", "active"), Map.of("ID", 3, "title", "three")))));
		// newDraft hands back the created draft row, so IsActiveEntity is false; item 21 is
		// created as a draft along with it.
		assertEquals(false, as("alice", s -> s.newDraft(Insert.into(books)
				.entry(Map.of("ID", 2, "title", "new", "items", List.of(Map.of("ID", 21, "text", "a")))))).single().get("IsActiveEntity"));
		as("alice", s -> s.patchDraft(Update.entity(books).where(b -> b.get("ID").eq(2).and(b.get("IsActiveEntity").eq(false))), Map.of("title", "patched")));

		// A plain select shows the active rows plus the user's own drafts, so bob does not see
		// alice's draft of book 2.
		assertEquals("[1 true active, 2 false patched, 3 true three]", read("alice", Select.from("S.Books")));
		assertEquals("[1 true active, 3 true three]", read("bob", Select.from("S.Books")));
		assertEquals("[2 false patched [21 false a]]", read("alice", books(false).columns(CQL.star(), CQL.to("items").expand())));
		// The active rows have no items, since item 21 exists only as part of the draft.
		assertEquals("[1 true active [], 3 true three []]", read("alice", books(true).columns(CQL.star(), CQL.to("items").expand())));
		// updates and deletes of active rows leave the drafts alone
		as("alice", s -> s.run(Delete.from("S.Books").where(b -> b.get("ID").eq(1).and(b.get("IsActiveEntity").eq(true)))));
		as("alice", s -> s.run(Update.entity(books).data(Map.of("title", "changed")).where(b -> b.get("IsActiveEntity").eq(true))));
		assertEquals("[2 false patched, 3 true changed]", read("alice", Select.from("S.Books")));
	}

	@Test
	public void saveEditPrepareAndCancel() throws Exception {
		as("alice", s -> s.newDraft(Insert.into(books).entry(Map.of("ID", 2, "title", "new", "items", List.of(Map.of("ID", 21, "text", "a"))))));
		// Saving turns the draft into an active row with its items and removes the draft's
		// administrative data, as checked just below.
		assertEquals(1, as("alice", s -> s.saveDraft(books(false))).rowCount());
		assertEquals("[2 true new [21 true a]]", read("alice", Select.from("S.Books").columns(CQL.star(), CQL.to("items").expand())));
		assertEquals(0, count("DRAFT_DraftAdministrativeData"));

		// Editing copies the active book and its items into a draft that records that it has an
		// active counterpart.
		Result edit = as("alice", s -> s.editDraft(books(true), false));
		assertEquals(true, edit.single().get("HasActiveEntity"));
		assertEquals("[2 false new [21 false a]]", read("alice", books(false).columns(CQL.star(), CQL.to("items").expand())));
		assertEquals(1, as("alice", s -> s.prepareDraft(books(false), null)).rowCount());

		// Canceling deletes the draft together with its items and administrative data, leaving the
		// active book untouched.
		as("alice", s -> s.cancelDraft(Delete.from("S.Books").where(b -> b.get("ID").eq(2).and(b.get("IsActiveEntity").eq(false)))));
		assertEquals("[2 true new]", read("alice", Select.from("S.Books")));
		assertEquals(0, count("S_Items_drafts") + count("DRAFT_DraftAdministrativeData"));
	}

	@Test
	public void savedEditReplacesTheActiveDocument() throws Exception {
		as("alice", s -> s.run(Insert.into(books).entry(Map.of("ID", 2, "title", "old", "items", List.of(Map.of("ID", 21, "text", "a"))))));
		// The draft UUID identifies the edited document; items that join it carry the same value,
		// which the filter below relies on.
		Object uuid = as("alice", s -> s.editDraft(books(true), false)).single().get("DraftAdministrativeData_DraftUUID");
		// new items through the path and through the foreign key join the document; a canceled one leaves it open
		as("alice", s -> s.newDraft(Insert.into(CQL.entity("S.Books").filter(b -> b.get("ID").eq(2).and(b.get("IsActiveEntity").eq(false))).to("items").asRef())
				.entry(Map.of("ID", 22, "text", "b"))));
		as("alice", s -> s.newDraft(Insert.into(items).entry(Map.of("ID", 23, "text", "c", "book_ID", 2))));
		// Canceling only item 21 leaves the document open, so one administrative row remains.
		as("alice", s -> s.cancelDraft(Delete.from("S.Items").where(i -> i.get("ID").eq(21).and(i.get("IsActiveEntity").eq(false)))));
		assertEquals("[22 false b, 23 false c]", read("alice", Select.from("S.Items").where(i -> i.get("DraftAdministrativeData_DraftUUID").eq(uuid))));
		assertEquals(1, count("DRAFT_DraftAdministrativeData"));

		as("alice", s -> s.patchDraft(patch("new")));
		as("alice", s -> s.saveDraft(books(false)));
		// Saving replaces the active items with the draft's: item 21, canceled in the draft, is
		// gone, and bob sees the result because it is now active.
		assertEquals("[2 true new [22 true b, 23 true c]]", read("bob", Select.from("S.Books").columns(CQL.star(), CQL.to("items").expand())));
		assertEquals(0, count("S_Books_drafts") + count("S_Items_drafts") + count("DRAFT_DraftAdministrativeData"));
	}

	@Test
	public void lockedDraftsAndExistingDrafts() throws Exception {
		as("alice", s -> s.run(Insert.into(books).entry(Map.of("ID", 2, "title", "old"))));
		as("alice", s -> s.editDraft(books(true), false));
		// While alice holds the lock, bob may not patch, cancel or edit her draft.
		assertStatus(CdsErrorStatuses.DRAFT_LOCKED, () -> as("bob", s -> s.patchDraft(patch("x"))));
		assertStatus(CdsErrorStatuses.DRAFT_LOCKED, () -> as("bob", s -> s.cancelDraft(Delete.from("S.Books").where(b -> b.get("ID").eq(2).and(b.get("IsActiveEntity").eq(false))))));
		assertStatus(CdsErrorStatuses.DRAFT_LOCKED, () -> as("bob", s -> s.editDraft(books(true), false)));
		// Editing with true refuses a document that already has a draft, even for its owner.
		assertStatus(CdsErrorStatuses.DRAFT_ALREADY_EXISTS, () -> as("alice", s -> s.editDraft(books(true), true)));
		// drafts of others are out of his sight
		assertEquals(0, as("bob", s -> s.saveDraft(books(false))).rowCount());

		// once the lock has timed out, another user takes the draft over and holds it
		age();
		// After age the lock has expired, so bob's patch takes the draft over and alice is now the
		// one locked out.
		as("bob", s -> s.patchDraft(patch("bob")));
		assertStatus(CdsErrorStatuses.DRAFT_LOCKED, () -> as("alice", s -> s.patchDraft(patch("alice"))));
		assertEquals("[2 false bob]", read("alice", books(false)));
	}

	@Test
	public void expiredDraftsRemovedByGcAndTimer() throws Exception {
		as("alice", s -> s.newDraft(Insert.into(books).entry(Map.of("ID", 1, "title", "old", "items", List.of(Map.of("ID", 11, "text", "a"))))));
		age();
		as("alice", s -> s.newDraft(Insert.into(books).entry(Map.of("ID", 2, "title", "fresh"))));
		// Only the aged draft of book 1 counts as expired; gcDrafts removes it and its item and
		// leaves the fresh book 2.
		assertEquals(1, as("alice", s -> s.gcDrafts()).rowCount());
		assertEquals("[2 false fresh]", read("alice", books(false)));
		assertEquals(0, count("S_Items_drafts"));

		// the timer takes the interval when the application is prepared; other tests keep the configured one
		age();
		// Restored in finally because this configuration is shared by every test in the process.
		CdsProperties.Drafts.GC gc = Properties.getCds().getDrafts().getGc();
		Duration interval = gc.getInterval();
		gc.setInterval(Duration.ofMillis(200));
		try {
			prepared();
		} finally {
			gc.setInterval(interval);
		}
		// Polls every 20 ms for up to five seconds until the timer has removed the aged drafts; on
		// timeout the assertion after the loop fails.
		for (long end = System.currentTimeMillis() + 5000; count("S_Books_drafts") > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(0, count("S_Books_drafts") + count("DRAFT_DraftAdministrativeData"));
	}

	private void prepared() {
		runtime.getServiceCatalog().getService(ApplicationLifecycleService.class, ApplicationLifecycleService.DEFAULT_NAME)
				.applicationPrepared();
	}

	/**
	 * Runs the action in a request context whose user has the given name and returns the action's
	 * value, so lock and visibility checks apply to that user.
	 */
	private <T> T as(String user, Function<DraftService, T> action) {
		return runtime.requestContext().user(UserInfo.create().setName(user)).run(rc -> { return action.apply(service); });
	}

	private static Select<?> books(boolean active) {
		return Select.from("S.Books").where(b -> b.get("IsActiveEntity").eq(active));
	}

	/** The rows as "ID IsActiveEntity title-or-text [items]", sorted. */
	private Update<?> patch(String title) {
		return Update.entity(books).data(Map.of("title", title)).where(b -> b.get("ID").eq(2).and(b.get("IsActiveEntity").eq(false)));
	}

	private String read(String user, Select<?> select) {
		return rows(as(user, s -> s.run(select)).list());
	}

	@SuppressWarnings("unchecked")
	private static String rows(List<? extends Map<String, Object>> rows) {
		// Builds one string per row from ID, IsActiveEntity and the title, or the text for items,
		// and adds expanded items recursively when present. Rows are sorted as strings, so ID 10
		// would come before ID 2. For example, draft book 2 with item 21 gives [2 false patched
		// [21 false a]].
		return rows.stream().map(r -> r.get("ID") + " " + r.get("IsActiveEntity") + " " + r.getOrDefault("title", r.get("text"))
				+ (r.containsKey("items") ? " " + rows((List<Map<String, Object>>) r.get("items")) : "")).sorted()
				.collect(Collectors.toList()).toString();
	}

	private int count(String table) throws SQLException {
		// Reads COUNT(*) through the test database and converts the first value, whatever its
		// numeric type, to int.
		return ((Number) db.query("SELECT COUNT(*) FROM " + table).get(0)).intValue();
	}

	/** The draft documents were last changed long before the cancellation timeout. */
	private void age() throws Exception {
		// The update has no WHERE clause, so every draft document in the database is aged at once.
		try (Connection conn = ds.getConnection();
				PreparedStatement stmt = conn.prepareStatement("UPDATE DRAFT_DraftAdministrativeData SET LastChangeDateTime = ?")) {
			stmt.setTimestamp(1, Timestamp.valueOf("2000-01-01 00:00:00"));
			stmt.executeUpdate();
		}
	}
}
