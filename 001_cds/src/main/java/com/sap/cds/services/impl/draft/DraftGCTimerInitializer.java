/*
 * Schedules a periodic draft garbage collection over all services and tenants once the application
 * lifecycle is prepared, but only when draft GC is enabled in the configuration. The timer runs on
 * its own thread, first after a random delay within one interval and then at that interval.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.DraftUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("ApplicationLifecycleService$Default")
public class DraftGCTimerInitializer implements EventHandler {
	private static final Logger log = LoggerFactory.getLogger(DraftGCTimerInitializer.class);

	private final CdsRuntime runtime;

	public DraftGCTimerInitializer(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Before(event = "APPLICATION_LIFECYCLE_PREPARED")
	protected void initializeBackgroundGCThread() {
		CdsProperties.Drafts.GC gcConfig = Properties.getCds().getDrafts().getGc();
		if (gcConfig.isEnabled()) {
			// Passing true makes the timer thread a daemon, so it does not keep the JVM running at
			// shutdown.
			Timer draftGCTimer = new Timer("Draft GC Timer", true);
			long gcInterval = gcConfig.getInterval().toMillis();
			// The bound of nextLong must be positive. With a 6-hour interval, the first run falls
			// somewhere in [0, 6h).
			long firstExecutionTime = ThreadLocalRandom.current().nextLong(gcInterval);

			draftGCTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Catching Throwable keeps the timer alive, because an exception escaping a
					// TimerTask cancels the Timer and stops every later run.
					try {
						DraftUtils.gcDraftsOfAllServicesAndTenants(runtime);
					} catch (Throwable t) {
						log.error("Failed to gc drafts", t);
					}
				}
			}, firstExecutionTime, gcInterval);
		}
	}
}
