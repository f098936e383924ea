/*
 * Connects the broker connectors on a background daemon thread and lets other work wait for that
 * to finish. initializeConnectors connects each connector while holding a shared lock, then sets
 * the initialized flag and wakes any waiters. runAfterConnectorsInitialization starts its own
 * thread, which waits on the same lock until the flag is set and then runs the given action.
 */
package com.sap.cds.services.impl.messaging;

import com.sap.cds.feature.messaging.MessagingBrokerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingInitializer {
	private static final Logger logger = LoggerFactory.getLogger(MessagingInitializer.class);

	private static Object initLock = new Object();
	private static boolean initialized;

    public static void initializeConnectors() {
        run("Initialize-Messaging-Connectors", () -> {
            synchronized (initLock) {
                MessagingBrokerConnector.INSTANCES.forEach(connector -> {
                    logger.info("Started messaging connector '{}' initialization", connector.getFeatureName());
                    try {
                        // A connector that fails to connect is only logged, and the rest still
                        // connect and the flag is still set.
                        connector.connect();
                        logger.info("Finished messaging connector '{}' initialization", connector.getFeatureName());
                    } catch (Exception e) {
                        logger.warn("Could not initialize '{}' broker", connector.getFeatureName(), e);
                    }
                });
                initialized = true;
                initLock.notifyAll();
            }
        });
    }

	public static void runAfterConnectorsInitialization(String name, Runnable action) {
		run(name, () -> {
			synchronized (initLock) {
				logger.info("Waiting for connectors initialization.");
				// The flag is rechecked after each wakeup or 5-second timeout, so the action never
				// starts before connecting has finished; it then runs while holding the lock, so
				// such actions run one at a time.
				while (!initialized) {
					try {
						initLock.wait(5000);
					} catch (InterruptedException e) {
					}
				}

				try {
					action.run();
				} catch (Throwable th) {
					logger.error("The post connectors initialization could not be properly performed!", th);
				}
			}
		});
	}

	private static void run(String name, Runnable action) {
		Thread runner = new Thread(action, name);
		// Daemon threads do not keep the JVM running at shutdown.
		runner.setDaemon(true);
		runner.start();
	}
}
