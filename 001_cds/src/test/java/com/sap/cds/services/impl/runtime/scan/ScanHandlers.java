/*
 * Handler classes for the runtime test's package scan, which is expected to register only concrete
 * EventHandler classes carrying a @ServiceName. Ping answers ping on every ApplicationService and
 * inherits Base's @After, while the other classes each miss one of these conditions.
 */
package com.sap.cds.services.impl.runtime.scan;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;

/**
 * Classes found by packageScan: only Ping is a handler; the others fail the event if registered.
 */
public class ScanHandlers {

	/**
	 * Service name * with type ApplicationService binds Ping to every application service,
	 * test.Srv included.
	 */
	@ServiceName(value = "*", type = ApplicationService.class)
	public static class Ping extends Base {
		@On(event = "ping")
		public void ping(EventContext context) {
			context.put("by", "scan");
			context.setCompleted();
		}
	}

	// abstract: packageScan could not create it
	@ServiceName("test.Srv")
	public abstract static class Base implements EventHandler {
		@After(event = "ping")
		protected void after(EventContext context) {
			// getClass gives the runtime class, so on a Ping instance the value stored is Ping,
			// not Base.
			context.put("after", getClass().getSimpleName());
		}
	}

	@ServiceName("test.Srv")
	public static class NoEventHandler {
		@Before(event = "ping")
		public void fail(EventContext context) {
			throw new IllegalStateException("no event handler");
		}
	}

	public static class NoServiceName implements EventHandler {
		@Before(event = "ping")
		public void fail(EventContext context) {
			throw new IllegalStateException("no service name");
		}
	}
}
