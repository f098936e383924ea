/*
 * Runs statements through the Shop and Admin services of one runtime over an H2 database and
 * checks generic behavior. This covers change-set rollback, capabilities, value checks, managed
 * elements, implicit sorting, role and owner authorization, and tenants. The database, runtime and
 * service are static, so all tests share one set of tables. The tests use separate key ranges (1
 * to 4, 10 to 12, and 20), and the direct SQL in crud reads only ID < 10. as wraps a call in a
 * request context for a user, and error returns the ErrorStatus of the expected ServiceException.
 */
package com.sap.cds.services.impl;

import static com.sap.cds.services.utils.CdsErrorStatuses.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.Row;
import com.sap.cds.TestDb;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.mt.ReadTenantsEventContext;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** An application service of db/shop.json on H2, with the generic handlers and authorization. */
public class ApplicationServiceTest {

	static TestDb db = TestDb.h2("db/shop.json");
	static CdsRuntime runtime = db.runtime();
	static CdsService shop = runtime.getServiceCatalog().getService(CdsService.class, "Shop");
	static CdsEntity books = entity("Books");

	static CdsEntity entity(String name) {
		// In the model, entities of the Shop service carry the Shop prefix.
		return db.model.getEntity("Shop." + name);
	}

	static ErrorStatus error(Executable e) {
		return assertThrows(ServiceException.class, e).getErrorStatus();
	}

	/** Runs the action in a request context of an authenticated user with the given roles. */
	static <T> T as(String user, Supplier<T> action, String... roles) {
		// Set.of throws IllegalArgumentException if a role is given twice, and with no roles the
		// user has an empty role set.
		return runtime.requestContext().modifyUser(u -> u.setName(user).setIsAuthenticated(true).setRoles(Set.of(roles)))
				.run((Function<RequestContext, T>) rc -> action.get());
	}

	static Row book(int id) {
		return shop.run(Select.from(books).matching(Map.of("ID", id))).single();
	}

	@Test
	public void crud() throws Exception {
		shop.run(Insert.into(books).entries(List.of(Map.of("ID", 1, "title", "A"), Map.of("ID", 2, "title", "B", "stock", 5))));
		assertEquals("B", book(2).get("title"));
		assertEquals(1, shop.run(Select.from(books).where(CQL.get("stock").eq(5))).rowCount());
		// The key ID in the data selects the row to update, so one row changes.
		assertEquals(1, shop.run(Update.entity(books).data(Map.of("ID", 1, "title", "A2"))).rowCount());
		shop.run(Upsert.into(books).entries(List.of(Map.of("ID", 2, "title", "B2"), Map.of("ID", 3, "title", "C"))));
		assertEquals(1, shop.run(Delete.from(books).where(CQL.get("ID").eq(1))).rowCount());
		// Plain SQL bypasses the service and sees the stored state; ID < 10 keeps the other tests'
		// rows out.
		String sql = "SELECT title FROM Shop_Books WHERE ID < 10 ORDER BY ID";
		// ID 1 was deleted, ID 2 renamed to B2, and ID 3 inserted as C.
		assertEquals(List.of("B2", "C"), db.query(sql));

		// a failure cancels the whole change set
		assertEquals(CONSTRAINT_VIOLATED, error(() -> runtime.changeSetContext().run(cs -> {
			shop.run(Insert.into(books).entry(Map.of("ID", 4, "title", "D")));
			assertEquals("D", book(4).get("title"));
			// ID 3 already exists, so this insert fails.
			shop.run(Insert.into(books).entry(Map.of("ID", 3, "title", "C")));
		})));
		// The row with ID 4 was rolled back with the rest.
		assertEquals(List.of("B2", "C"), db.query(sql));
	}

	@Test
	public void capabilities() {
		assertEquals(ENTITY_NOT_INSERTABLE, error(() -> shop.run(Insert.into(entity("Logs")).entry(Map.of("ID", 1)))));
		assertEquals(0, shop.run(Select.from(entity("Logs"))).rowCount());
		// Inbox takes inserts but rejects reads and updates, and Config rejects deletes.
		shop.run(Insert.into(entity("Inbox")).entry(Map.of("ID", 1)));
		assertEquals(ENTITY_NOT_READABLE, error(() -> shop.run(Select.from(entity("Inbox")))));
		assertEquals(ENTITY_NOT_UPDATABLE, error(() -> shop.run(Update.entity(entity("Inbox")).data(Map.of("ID", 1)))));
		assertEquals(ENTITY_NOT_DELETABLE, error(() -> shop.run(Delete.from(entity("Config")))));
	}

	@Test
	public void assertionsAndMandatoryElements() throws Exception {
		// Each case gives an element, a value and the expected status. stock must lie between 0
		// and 100: 101 and -1 fail, while 100 and 0 pass below. isbn '12a' and genre 'drama' fail,
		// while '1-2', 'P' and 'fiction' pass. A blank or null title counts as missing.
		Object[][] cases = { { "stock", 101, VALUE_OUT_OF_RANGE }, { "stock", -1, VALUE_OUT_OF_RANGE },
				{ "isbn", "12a", INVALID_STRING_VALUE }, { "genre", "drama", INVALID_ENUM }, { "title", " ", VALUE_REQUIRED },
				{ "title", null, VALUE_REQUIRED } };
		for (Object[] c : cases) {
			// A HashMap is used because Map.of rejects the null title value and is unmodifiable.
			Map<String, Object> data = new HashMap<>(Map.of("ID", 10, "title", "T"));
			data.put((String) c[0], c[1]);
			// The same data must fail both on insert and on update.
			assertEquals(c[2], error(() -> shop.run(Insert.into(books).entry(data))), data.toString());
			assertEquals(c[2], error(() -> shop.run(Update.entity(books).data(data))), data.toString());
		}
		// An insert without a title fails, whereas the update of ID 10 further down passes without
		// one.
		assertEquals(VALUE_REQUIRED, error(() -> shop.run(Insert.into(books).entry(Map.of("ID", 10)))));
		// bounds and declared values pass, a partial update needs no mandatory element
		shop.run(Insert.into(books).entries(List.of(Map.of("ID", 10, "title", "T", "stock", 100, "isbn", "1-2", "genre", "P"),
				Map.of("ID", 11, "title", "T", "stock", 0, "genre", "fiction"))));
		shop.run(Update.entity(books).data(Map.of("ID", 10, "stock", 1)));
		assertEquals(1, book(10).get("stock"));

		// entries of compositions are checked too, their association to the parent needs no value
		for (Object[] c : new Object[][] { { Map.of("ID", 1, "rating", 6), VALUE_OUT_OF_RANGE }, { Map.of("ID", 1), VALUE_REQUIRED } }) {
			// A review with rating 6 fails the range check, and one with only an ID misses a
			// mandatory element; rating 5 passes below.
			assertEquals(c[1], error(() -> shop.run(Insert.into(books).entry(Map.of("ID", 12, "title", "T", "reviews", List.of(c[0]))))));
		}
		shop.run(Insert.into(books).entry(Map.of("ID", 12, "title", "T", "reviews", List.of(Map.of("ID", 1, "rating", 5)))));
		// The review's book_ID is filled from its parent, ID 12.
		assertEquals(List.of(12), db.query("SELECT book_ID FROM Shop_Reviews"));
	}

	@Test
	public void readOnlyAndManagedElements() {
		// note is read-only, and modifiedBy and createdAt are managed; the values given for all
		// three are ignored.
		Map<String, Object> data = Map.of("ID", 20, "title", "T", "note", "n", "modifiedBy", "eve", "createdAt", Instant.EPOCH);
		as("alice", () -> shop.run(Insert.into(books).entry(data)));
		Row row = book(20);
		assertNull(row.get("note"));
		assertEquals("alice", row.get("modifiedBy"));
		assertNotEquals(Instant.EPOCH, row.get("createdAt"));
		as("bob", () -> shop.run(Update.entity(books).data(data)));
		// The update by bob sets modifiedBy again but keeps createdAt from the insert, and note
		// stays unset.
		assertEquals(Map.of("ID", 20, "title", "T", "modifiedBy", "bob", "createdAt", row.get("createdAt")), book(20));
	}

	@Test
	public void singletonAndImplicitSorting() {
		CdsEntity config = entity("Config");
		// ID 2 is inserted first, so only the implicit key sort decides which row comes first
		// below.
		shop.run(Insert.into(config).entries(List.of(Map.of("ID", 2, "mode", "b"), Map.of("ID", 1, "mode", "a"))));
		List<CqnSelect> seen = new ArrayList<>();
		// This records the statement of each later READ, so indexes 0, 1 and 2 are the three
		// selects below.
		shop.after((e, t) -> "READ".equals(e), c -> seen.add((CqnSelect) c.get("cqn")));
		// The singleton returns one row, the one with the lowest ID.
		assertEquals(List.of(Map.of("mode", "a")), shop.run(Select.from(config).columns("mode")).list());
		// Sorting by mode descending brings b first, and ID is appended after mode.
		assertEquals(List.of(Map.of("mode", "b")), shop.run(Select.from(config).columns("mode").orderBy(List.of(CQL.get("mode").desc()))).list());
		shop.run(Select.from(books).columns(CQL.to("reviews").expand()));
		// the singleton's reads are limited to a row, the keys sort last, in expands too
		assertEquals(1, seen.get(0).limit().get().top());
		assertEquals("[ID]", names(seen.get(0).orderBy()));
		assertEquals("[mode, ID]", names(seen.get(1).orderBy()));
		assertEquals("[ID]", names(((CqnExpand) seen.get(2).items().get(0)).orderBy()));
	}

	static String names(List<CqnSortSpecification> orderBy) {
		// Formats the display names of the sort items as a list string such as [mode, ID].
		return orderBy.stream().map(o -> o.item().displayName()).collect(Collectors.toList()).toString();
	}

	static boolean emit(String event) {
		// The event context has no entity, and the result tells whether a handler completed the
		// event.
		EventContext context = EventContext.create(event, null);
		shop.emit(context);
		return context.isCompleted();
	}

	@Test
	public void authorization() {
		CdsService admin = runtime.getServiceCatalog().getService(CdsService.class, "Admin");
		assertEquals(EVENT_FORBIDDEN, error(() -> as("alice", () -> admin.run(Select.from("Admin.Logs")), "viewer")));
		assertEquals(0, as("root", () -> admin.run(Select.from("Admin.Logs")), "admin").rowCount());
		// An Admin entity run through the Shop service is rejected as misdirected.
		assertEquals(MISDIRECTED_ENTITY, error(() -> shop.run(Select.from("Admin.Logs"))));

		// viewers read and delete their own orders, admins all
		CdsEntity orders = entity("Orders");
		Insert insert = Insert.into(orders).entries(List.of(Map.of("ID", 1, "owner", "alice"), Map.of("ID", 2, "owner", "bob")));
		assertEquals(EVENT_FORBIDDEN, error(() -> as("alice", () -> shop.run(insert), "viewer")));
		as("root", () -> shop.run(insert), "admin");
		assertEquals(EVENT_FORBIDDEN, error(() -> as("carol", () -> shop.run(Select.from(orders)))));
		// alice as viewer sees only the order she owns.
		assertEquals(List.of(Map.of("ID", 1)), as("alice", () -> shop.run(Select.from(orders).columns("ID")), "viewer").list());
		// a user without a name, or without the attribute that the condition compares, gets no rows
		assertEquals(0, as(null, () -> shop.run(Select.from(orders)), "viewer").rowCount());
		assertEquals(0, as("dave", () -> shop.run(Select.from(orders)), "auditor").rowCount());
		// alice deletes only her own order, so afterwards root sees ID 2 alone.
		assertEquals(1, as("alice", () -> shop.run(Delete.from(orders)), "viewer").rowCount());
		assertEquals(List.of(Map.of("ID", 2)), as("root", () -> shop.run(Select.from(orders).columns("ID")), "admin").list());

		// an action for admins, a function for viewers and admins
		shop.on((e, t) -> e.equals("cancel") || e.equals("count"), EventContext::setCompleted);
		assertEquals(EVENT_FORBIDDEN, error(() -> as("alice", () -> emit("cancel"), "viewer")));
		assertTrue(as("root", () -> emit("cancel"), "admin"));
		assertTrue(as("alice", () -> emit("count"), "viewer"));
		assertEquals(EVENT_FORBIDDEN, error(() -> as("carol", () -> emit("count"))));
	}

	@Test
	public void tenants() {
		TenantProviderService tenants = runtime.getServiceCatalog().getService(TenantProviderService.class, TenantProviderService.DEFAULT_NAME);
		assertEquals(List.of(), tenants.readTenants());
		// The handler matches every event and sets the tenant list.
		tenants.on((e, t) -> true, c -> c.as(ReadTenantsEventContext.class).setResult(List.of("t1", "t2")));
		assertEquals(List.of("t1", "t2"), tenants.readTenants());
	}
}
