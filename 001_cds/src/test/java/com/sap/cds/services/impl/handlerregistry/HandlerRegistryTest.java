/*
 * Checks how annotated handler classes are registered. The event, entity and phase of each method
 * come from its annotations or, when absent, from its typed context or POJO parameter; its return
 * value becomes the event's result, and HandlerOrder moves a handler ahead of the others. A
 * wildcard service name with a type attaches a handler to each matching service, created once
 * through its factory. Signatures that cannot fit their events are refused at registration, each
 * with its own status.
 */
package com.sap.cds.services.impl.handlerregistry;

import static com.sap.cds.services.impl.runtime.CdsRuntimeTest.MODEL;
import static com.sap.cds.services.impl.runtime.CdsRuntimeTest.assertStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cds.CdsData;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.Insert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.ServiceImpl;
import com.sap.cds.services.impl.application.ApplicationLifecycleServiceImpl;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class HandlerRegistryTest {

	/**
	 * The annotation ties this typed context to the greet event, which gives its event to handlers
	 * that take it without naming one.
	 */
	@EventName("greet")
	public interface GreetContext extends EventContext {
		String getName();

		void setName(String name);

		String getResult();

		void setResult(String result);
	}

	/**
	 * Binding Item to test.Srv.Items limits handlers that take Item data to that entity.
	 */
	@CdsName("test.Srv.Items")
	public interface Item extends CdsData {
		String getName();
	}

	public abstract static class Base implements EventHandler {
		/**
		 * Counts runs of the after handler below; in annotatedHandlers four events reach it: greet
		 * for ann and boss, and CREATE on Items and on Notes, while the greet without a name fails
		 * before the after phase.
		 */
		int afters;

		// registered after the subclass's methods, but runs first by its order
		@On(event = "greet")
		@HandlerOrder(-1)
		private void boss(GreetContext context) {
			// Private in the superclass and still run; its order puts it before greet, and the
			// expected "Welcome boss" shows that greet leaves the result alone for boss.
			if ("boss".equals(context.getName())) {
				context.setResult("Welcome boss");
			}
		}

		// no events: all events
		@After
		protected void count() {
			afters++;
		}
	}

	@ServiceName("Greeter")
	public static class Greeter extends Base {
		final List<String> created = new ArrayList<>();

		@Before
		private void check(GreetContext context) {
			// No event is named, so it comes from GreetContext; a missing name stops the event in
			// the before phase with VALUE_REQUIRED, filled with name and greet.
			if (context.getName() == null) {
				throw new ErrorStatusException(CdsErrorStatuses.VALUE_REQUIRED, "name", "greet");
			}
		}

		@On
		protected void greet(GreetContext context) {
			context.setResult("Hello " + context.getName());
		}

		@On(event = "CREATE")
		List<Map<String, Object>> create(CdsCreateEventContext context) {
			// The returned entries become the event's result, which is how the test reads name a
			// through getResult.
			return context.getCqn().entries();
		}

		// only for the entity of Item
		@After(event = "CREATE")
		void created(List<Item> items) {
			// Registered for CREATE only on the Items entity, by way of the Item element type; the
			// CREATE on Notes adds nothing, so created ends as [a].
			items.forEach(i -> created.add(i.getName()));
		}
	}

	/**
	 * A star with a type puts the handler on every service of that type: A and B answer ping,
	 * while L, built as ApplicationLifecycleServiceImpl, gets none and fails with NO_ON_HANDLER.
	 */
	@ServiceName(value = "*", type = ServiceImpl.class)
	public static class Ping implements EventHandler {
		@On(event = "ping")
		void ping(EventContext context) {
			context.setCompleted();
		}
	}

	/**
	 * Refused with a ServiceException for its String parameter; the test checks no specific status
	 * for it.
	 */
	@ServiceName("Greeter")
	public static class BadArgument implements EventHandler {
		@On
		void on(String name) {
		}
	}

	@ServiceName("Greeter")
	public static class BadPojo implements EventHandler {
		@On(event = "greet")
		void on(Item item) {
		}
	}

	@ServiceName("Greeter")
	public static class BadReturn implements EventHandler {
		@On(event = "greet")
		Map<String, Object> on() {
			return null;
		}
	}

	@ServiceName("Greeter")
	public static class BadContext implements EventHandler {
		@On(event = "READ")
		void on(GreetContext context) {
		}
	}

	@ServiceName("Greeter")
	public static class TwoEvents implements EventHandler {
		@On(event = { "greet", "READ" })
		void on(GreetContext context) {
		}
	}

	static String greet(Service service, String name) {
		// Creates a GreetContext for the greet event with no entity.
		GreetContext context = EventContext.create(GreetContext.class, null);
		context.setName(name);
		service.emit(context);
		return context.getResult();
	}

	static CdsCreateEventContext create(Service service, String entity) {
		CdsCreateEventContext context = CdsCreateEventContext.create(entity);
		context.setCqn(Insert.into(CQL.entity(entity).asRef()).entry(Map.of("ID", 1, "name", "a")));
		service.emit(context);
		return context;
	}

	@Test
	public void annotatedHandlers() {
		Greeter handler = new Greeter();
		CdsRuntime runtime = CdsRuntimeConfigurer.create().cdsModel(MODEL).service(Service.create("Greeter"))
				.eventHandler(handler).complete();
		Service greeter = runtime.getServiceCatalog().getService("Greeter");

		assertEquals("Hello ann", greet(greeter, "ann"));
		assertEquals("Welcome boss", greet(greeter, "boss"));
		assertStatus(CdsErrorStatuses.VALUE_REQUIRED, () -> greet(greeter, null));
		assertEquals("a", create(greeter, "test.Srv.Items").getResult().single().get("name"));
		create(greeter, "test.Srv.Notes");
		assertEquals(List.of("a"), handler.created);
		assertEquals(4, handler.afters);
		// a typed view hands on the status of the context's own methods
		assertStatus(CdsErrorStatuses.EVENT_CONTEXT_EVENT_MISMATCH,
				() -> EventContext.create("greet", null).as(GreetContext.class).as(CdsCreateEventContext.class));
	}

	@Test
	public void servicesAndRefusals() {
		// An array so the factory lambda can count its calls; it runs once, although the handler
		// serves two services.
		int[] made = { 0 };
		CdsRuntime runtime = CdsRuntimeConfigurer.create().service(Service.create("A")).service(Service.create("B"))
				.service(new ApplicationLifecycleServiceImpl("L")).eventHandler(Ping.class, () -> {
					made[0]++;
					return new Ping();
				}).complete();
		runtime.getServiceCatalog().getService("A").emit(EventContext.create("ping", null));
		runtime.getServiceCatalog().getService("B").emit(EventContext.create("ping", null));
		assertStatus(CdsErrorStatuses.NO_ON_HANDLER, () -> runtime.getServiceCatalog().getService("L").emit(EventContext.create("ping", null)));
		assertEquals(1, made[0]);

		// Each bad handler already fails when it is registered on this configurer, before any
		// runtime is completed.
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create().service(Service.create("Greeter"));
		assertThrows(ServiceException.class, () -> configurer.eventHandler(new BadArgument()));
		assertStatus(CdsErrorStatuses.POJO_ARGUMENT_MISMATCH, () -> configurer.eventHandler(new BadPojo()));
		assertStatus(CdsErrorStatuses.RETURN_TYPE_MISMATCH, () -> configurer.eventHandler(new BadReturn()));
		assertStatus(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MISMATCH, () -> configurer.eventHandler(new BadContext()));
		assertStatus(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_MULTIPLE_EVENTS, () -> configurer.eventHandler(new TwoEvents()));
	}
}
