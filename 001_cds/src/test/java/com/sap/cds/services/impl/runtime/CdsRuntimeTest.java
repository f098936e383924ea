/*
 * Tests the CdsRuntimeConfigurer and the runtime it builds: registering services, handlers and
 * providers, the configuration phases and model sources, typed user views, nested request contexts
 * and change set listener callbacks. Each test builds its own runtime with
 * CdsRuntimeConfigurer.create() and ends it with complete(), after which the runtime's catalog,
 * model and context builders are used. Greet and Shout both bind to the Greeter service, so a
 * greet event runs Greet's @On and then Shout's @After. Recorder instances can share one list, so
 * the list's order shows which change sets closed and whether each completed.
 */
package com.sap.cds.services.impl.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.UserInfoProvider;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class CdsRuntimeTest {

	/**
	 * Classpath resource of the test model; phasesAndModels also reads the same file through its
	 * path below src/test/resources.
	 */
	public static final String MODEL = "services/model.json";

	@ServiceName("Greeter")
	public static class Greet implements EventHandler {
		@On(event = "greet")
		void greet(EventContext context) {
			context.put("text", "Hello " + context.getUserInfo().getName());
			context.setCompleted();
		}
	}

	@ServiceName("Greeter")
	public static class Shout implements EventHandler {
		@After(event = "greet")
		void shout(EventContext context) {
			// Relies on an earlier handler having stored a String under text: if it is missing,
			// toUpperCase throws a NullPointerException, and a non-String value throws a
			// ClassCastException.
			context.put("text", ((String) context.get("text")).toUpperCase());
		}
	}

	/**
	 * Appends each afterClose flag to the shared list and, when reject is set, throws from
	 * beforeClose so the change set being closed fails.
	 */
	static class Recorder implements ChangeSetListener {
		final List<Boolean> closed;
		final boolean reject;

		Recorder(List<Boolean> closed, boolean reject) {
			this.closed = closed;
			this.reject = reject;
		}

		public void beforeClose() {
			if (reject) {
				// changeSetsCancelOnFailure expects this exception to cancel the closing change
				// set, so this same listener's afterClose then records false.
				throw new ErrorStatusException(CdsErrorStatuses.CONSTRAINT_VIOLATED, "x");
			}
		}

		public void afterClose(boolean completed) {
			closed.add(completed);
		}
	}

	/**
	 * Typed view over a user: typedUserViews expects getDepartment, reached through
	 * as(Employee.class), to answer from the additional attribute named department.
	 */
	public interface Employee extends UserInfo {
		String getDepartment();
	}

	/**
	 * Passes only if call throws a ServiceException whose error status equals status; no exception
	 * or another exception type fails the test.
	 */
	public static void assertStatus(ErrorStatus status, Executable call) {
		assertEquals(status, assertThrows(ServiceException.class, call).getErrorStatus());
	}

	@Test
	public void configureRuntime() throws Exception {
		// The Greeter service is added before its handlers; Greet comes as an instance and Shout
		// through a class and factory, the scan package adds more handlers, and the user provider
		// answers with a user named alice, which is where the greeting's name comes from.
		CdsRuntime runtime = CdsRuntimeConfigurer.create().cdsModel(MODEL).serviceConfigurations()
				.service(Service.create("Greeter")).eventHandler(new Greet()).eventHandler(Shout.class, Shout::new)
				.packageScan("com.sap.cds.services.impl.runtime.scan")
				.provider((UserInfoProvider) () -> UserInfo.create().setName("alice")).complete();

		// The model's test.Srv must be an ApplicationService, which is what lets Ping, bound to
		// every ApplicationService, answer its ping events.
		assertTrue(runtime.getServiceCatalog().getService("test.Srv") instanceof ApplicationService);
		// The result is read back from this same context object once emit returns.
		EventContext greet = EventContext.create("greet", null);
		runtime.getServiceCatalog().getService("Greeter").emit(greet);
		assertEquals("HELLO ALICE", greet.get("text"));
		EventContext ping = EventContext.create("ping", "test.Srv.Items");
		// Ping's @On sets by to scan, and Base's @After, inherited by Ping, stores the simple
		// class name of the running handler, which is Ping, under after.
		runtime.getServiceCatalog().getService("test.Srv").emit(ping);
		assertEquals("scan", ping.get("by"));
		assertEquals("Ping", ping.get("after"));
	}

	@Test
	public void typedUserViews() {
		// backed by the user's own additional attributes
		UserInfo user = new UserInfo() {
			public String getName() {
				return "bob";
			}

			public boolean isAuthenticated() {
				return true;
			}

			public Map<String, Object> getAdditionalAttributes() {
				return Map.of("department", "sales");
			}
		};
		// as(Employee.class) answers getDepartment from getAdditionalAttributes, so the map entry
		// department=sales becomes the return value.
		assertEquals("sales", user.as(Employee.class).getDepartment());
		// a modified user's view hands on the exceptions of the user's own methods
		UserInfo copy = user.copy().setRoles(Set.of("a"));
		assertThrows(NullPointerException.class, () -> copy.as(Employee.class).hasRole(null));
	}

	@Test
	public void phasesAndModels() {
		// Registering an event handler moves the configurer past the service phase, so adding a
		// service afterwards fails with INVALID_CONFIGURATION_PHASE.
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create().eventHandler(new Object());
		assertStatus(CdsErrorStatuses.INVALID_CONFIGURATION_PHASE, () -> configurer.service(Service.create("Late")));
		// After complete the configurer refuses further calls such as provider; with no model
		// configured the runtime's model has no entities.
		CdsRuntime runtime = configurer.complete();
		assertStatus(CdsErrorStatuses.CONFIGURER_COMPLETED, () -> configurer.provider((UserInfoProvider) () -> null));
		assertEquals(0, runtime.getCdsModel().entities().count());

		// cdsModel() without an argument also yields a model without entities.
		assertEquals(0, CdsRuntimeConfigurer.create().cdsModel().complete().getCdsModel().entities().count());
		// A name that is neither a classpath resource nor a readable file fails at configuration
		// time with INVALID_CSN, before complete is reached.
		assertStatus(CdsErrorStatuses.INVALID_CSN, () -> CdsRuntimeConfigurer.create().cdsModel("services/none.json"));
		// not on the classpath under this name, but a file
		CdsModel model = CdsRuntimeConfigurer.create().cdsModel("src/test/resources/" + MODEL).complete().getCdsModel();
		assertTrue(model.findEntity("test.Srv.Notes").isPresent());
	}

	@Test
	public void requestContextsNestAndRestore() {
		CdsModel tenantModel = CdsModel.read("{\"definitions\": {}}");
		// Tenant t1 gets the empty tenantModel and every other tenant is passed to the previous
		// provider, which must have been set through setPrevious before get is called, or previous
		// is null.
		CdsRuntime runtime = CdsRuntimeConfigurer.create().cdsModel(MODEL).provider(new CdsModelProvider() {
			CdsModelProvider previous;

			public void setPrevious(CdsModelProvider previous) {
				this.previous = previous;
			}

			public CdsModel get(String tenant) {
				return "t1".equals(tenant) ? tenantModel : previous.get(tenant);
			}
		}).complete();

		// Outside any run, getCurrent still yields a context, with an unauthenticated user named
		// anonymous.
		UserInfo anonymous = RequestContext.getCurrent(runtime).getUserInfo();
		assertEquals("anonymous", anonymous.getName());
		assertFalse(anonymous.isAuthenticated());
		// The outer context has user alice in tenant t1 with the German locale, so its model comes
		// from the provider's t1 branch.
		runtime.requestContext().user(UserInfo.create().setName("alice").setTenant("t1"))
				.parameters(ParameterInfo.create().setLocale(Locale.GERMAN)).run(outer -> {
			assertSame(outer, RequestContext.getCurrent(runtime));
			assertSame(tenantModel, outer.getModel());
			// privilegedUser replaces the user but keeps the outer parameters and shares the outer
			// message container.
			runtime.requestContext().privilegedUser().run(inner -> {
				assertEquals("privileged", inner.getUserInfo().getName());
				assertTrue(inner.getUserInfo().isPrivileged());
				assertEquals(Locale.GERMAN, inner.getParameterInfo().getLocale());
				assertSame(outer.getMessages(), inner.getMessages());
			});
			// clearMessages gives the nested context a message container of its own.
			runtime.requestContext().clearMessages().run(inner -> {
				assertNotSame(outer.getMessages(), inner.getMessages());
			});
			// The modifications start from the outer user and parameters: name and locale carry
			// over, clearing the tenant makes the model fall back to the default one that has
			// test.Srv.Items, and the outer user gains no admin role.
			runtime.requestContext().modifyUser(u -> u.addRole("admin").setTenant(null))
					.modifyParameters(p -> p.setHeader("h", "v")).run(inner -> {
				assertEquals("alice", inner.getUserInfo().getName());
				assertEquals("v", inner.getParameterInfo().getHeader("h"));
				assertEquals(Locale.GERMAN, inner.getParameterInfo().getLocale());
				assertTrue(inner.getUserInfo().hasRole("admin"));
				assertTrue(inner.getModel().findEntity("test.Srv.Items").isPresent());
			});
			// After each nested run the outer context is current again.
			assertSame(outer, RequestContext.getCurrent(runtime));
			assertFalse(outer.getUserInfo().hasRole("admin"));
		});
		// Once the outer run returns no context is active, and a new run without a user sees
		// anonymous again; run returns the lambda's result.
		assertFalse(RequestContext.isActive());
		assertEquals("anonymous", runtime.requestContext().run(rc -> {
			return rc.getUserInfo().getName();
		}));
	}

	@Test
	public void changeSetsTellListeners() {
		CdsRuntime runtime = CdsRuntimeConfigurer.create().complete();
		List<Boolean> closed = new ArrayList<>();
		ChangeSetListener listener = new Recorder(closed, false);
		// A change set that ends normally reports completed true and one marked for cancel reports
		// false, giving [true, false].
		runtime.changeSetContext().run(cs -> {
			cs.register(listener);
		});
		runtime.changeSetContext().run(cs -> {
			cs.register(listener);
			cs.markForCancel();
		});
		assertEquals(List.of(true, false), closed);
	}

	@Test
	public void changeSetsCancelOnFailure() {
		CdsRuntime runtime = CdsRuntimeConfigurer.create().complete();
		List<Boolean> closed = new ArrayList<>();
		ChangeSetListener listener = new Recorder(closed, false);
		ChangeSetListener rejecting = new Recorder(closed, true);
		// a rejecting listener cancels the inner change set only, and the outer one is current again
		runtime.changeSetContext().run(outer -> {
			outer.register(listener);
			// The rejecting listener's exception comes out of the inner run as a ServiceException,
			// after its afterClose has recorded false.
			assertStatus(CdsErrorStatuses.CONSTRAINT_VIOLATED, () -> runtime.changeSetContext().run(inner -> {
				inner.register(rejecting);
			}));
			assertSame(outer, ChangeSetContext.getCurrent());
		});
		// The lambda only throws, so it fits both the value-returning and the Consumer form of
		// run; the cast selects Consumer. The exception cancels the change set and reaches the
		// caller as the same IllegalStateException.
		assertThrows(IllegalStateException.class, () -> runtime.changeSetContext().run((Consumer<ChangeSetContext>) cs -> {
			cs.register(listener);
			throw new IllegalStateException();
		}));
		// false from the rejected inner set, true from the outer set, false from the set whose
		// body threw.
		assertEquals(List.of(false, true, false), closed);
		assertFalse(ChangeSetContext.isActive());
	}
}
