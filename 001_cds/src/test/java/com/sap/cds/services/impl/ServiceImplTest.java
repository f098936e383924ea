/*
 * Exercises event dispatch on services: phases run before, on and after whatever the registration
 * order, an event that no ON handler completes is rejected, and handler exceptions come back
 * wrapped with the service, event and entity that raised them. It also checks how error statuses
 * fill their texts and codes, and how localized messages collect in the request context.
 */
package com.sap.cds.services.impl;

import static com.sap.cds.services.impl.runtime.CdsRuntimeTest.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class ServiceImplTest {

	/**
	 * Registers one plain service per name over the shared model; entity names used as targets
	 * below, such as test.Srv.Items, must exist in that model.
	 */
	static CdsRuntime runtime(String... services) {
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create().cdsModel(MODEL);
		for (String service : services) {
			configurer.service(Service.create(service));
		}
		return configurer.complete();
	}

	@Test
	public void emitThroughPhases() {
		Service greeter = runtime("Greeter").getServiceCatalog().getService("Greeter");
		List<String> calls = new ArrayList<>();
		greeter.after(EventPredicate.ALL, c -> calls.add("after"));
		// Matches only the Items entity and marks the event completed; an event that no handler
		// completes ends with the NO_ON_HANDLER failure checked further down.
		greeter.on((event, entity) -> entity.equals("test.Srv.Items"), c -> {
			calls.add("on " + c.getTarget().getQualifiedName());
			c.setCompleted();
		});
		// Registered last, yet recorded first: the phase, not the registration order, decides the
		// sequence, and the recorded "true true" shows that emit runs handlers inside an active
		// request context and change set context.
		greeter.before((event, entity) -> event.equals("greet"),
				c -> calls.add("before " + RequestContext.isActive() + " " + ChangeSetContext.isActive()));
		EventContext context = EventContext.create("greet", "test.Srv.Items");
		greeter.emit(context);
		assertEquals(List.of("before true true", "on test.Srv.Items", "after"), calls);
		assertSame(greeter, context.getService());

		// Notes matches no ON handler, so nothing completes the event and emit throws with a
		// message naming service, event and entity.
		ServiceException e = assertThrows(ServiceException.class, () -> greeter.emit(EventContext.create("greet", "test.Srv.Notes")));
		assertEquals(CdsErrorStatuses.NO_ON_HANDLER, e.getErrorStatus());
		assertEquals("No ON handler completed the event (service 'Greeter', event 'greet', entity 'test.Srv.Notes')", e.getMessage());
	}

	@Test
	public void dispatchRules() {
		CdsRuntime runtime = runtime("Outer", "Inner");
		Service outer = runtime.getServiceCatalog().getService("Outer");
		Service inner = runtime.getServiceCatalog().getService("Inner");
		List<String> calls = new ArrayList<>();
		// completed in before: no ON, but after
		outer.before((event, entity) -> event.equals("done"), EventContext::setCompleted);
		outer.on(EventPredicate.ALL, c -> inner.emit(EventContext.create(c.getEvent(), null)));
		outer.after(EventPredicate.ALL, c -> calls.add("after " + c.getEvent()));
		EventContext done = EventContext.create("done", null);
		// The second emit of the same, already completed context adds no call, so the list below
		// holds a single entry.
		outer.emit(done);
		outer.emit(done);
		assertEquals(List.of("after done"), calls);

		// a handler's exception, status and all, named by the innermost service; outer ones are passed
		inner.before((event, entity) -> event.equals("fail"), c -> {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, "X");
		});
		// Outer's ON handler emits to Inner, whose before handler throws; the caught exception
		// keeps its 404 status and names Inner, while Outer, the service it passed through, comes
		// first in the via list.
		ContextualizedServiceException e = assertThrows(ContextualizedServiceException.class,
				() -> outer.emit(EventContext.create("fail", null)));
		assertEquals("Entity not found: X (service 'Inner', event 'fail', entity '<no entity>')", e.getMessage());
		assertEquals(404, e.getErrorStatus().getHttpStatus());
		assertEquals("Outer", e.getViaList().get(0).getService().getName());
		// An exception without an error status is wrapped as well, keeping its own message and
		// getting HTTP status 500.
		inner.on(EventPredicate.ALL, c -> {
			throw new IllegalStateException("boom");
		});
		e = assertThrows(ContextualizedServiceException.class, () -> inner.emit(EventContext.create("other", "test.Srv.Items")));
		assertEquals("boom (service 'Inner', event 'other', entity 'test.Srv.Items')", e.getMessage());
		assertEquals(500, e.getErrorStatus().getHttpStatus());
	}

	@Test
	public void errorsAndMessages() {
		IllegalStateException cause = new IllegalStateException();
		// The three values fill the placeholders of the status text, and the trailing throwable
		// becomes the cause.
		ErrorStatusException e = new ErrorStatusException(CdsErrorStatuses.VALUE_OUT_OF_RANGE, 7, 1, 5, cause);
		assertEquals("Value '7' is out of range [1, 5]", e.getMessage());
		assertEquals(400008, e.getErrorStatus().getCode());
		assertEquals(400, e.getErrorStatus().getHttpStatus());
		assertSame(cause, e.getCause());

		CdsRuntime runtime = runtime("Greeter");
		Service greeter = runtime.getServiceCatalog().getService("Greeter");
		greeter.on(EventPredicate.ALL, c -> {
			c.getMessages().warn("greeting", "A", "B");
			c.setCompleted();
		});
		// The German locale picks the translated greeting texts; a key with no text, as in the
		// error below, is used as the text itself with its placeholder filled.
		List<String> messages = runtime.requestContext().parameters(ParameterInfo.create().setLocale(Locale.GERMAN)).run(rc -> {
			rc.getMessages().info("greeting", "C", "D");
			greeter.emit(EventContext.create("greet", null));
			rc.getMessages().error("no text for {}", "E");
			return rc.getMessages().stream().map(m -> m.getSeverity() + " " + m.getMessage()).collect(Collectors.toList());
		});
		assertEquals(List.of("INFO Hallo C und D", "WARNING Hallo A und B", "ERROR no text for E"), messages);
	}

	@Test
	public void errorStatusCodes() {
		// each code is its HTTP status times 1000 plus a number of its own
		Set<Integer> codes = new HashSet<>();
		// For example, code 400008 divided by 1000 gives 400, the HTTP status, and leaves 8, which
		// must be positive; codes.add returns false for a code seen before, so duplicates fail.
		for (CdsErrorStatuses status : CdsErrorStatuses.values()) {
			assertEquals(status.getHttpStatus(), status.getCode() / 1000, status.name());
			assertTrue(status.getCode() % 1000 > 0 && codes.add(status.getCode()), status.name());
		}
	}
}
