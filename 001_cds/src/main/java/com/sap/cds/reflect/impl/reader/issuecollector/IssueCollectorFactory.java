/*
 * Builds issue collectors that log each issue through the SLF4J logger of the given class, as the
 * model path followed by the message.
 */
package com.sap.cds.reflect.impl.reader.issuecollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueCollectorFactory {

	private IssueCollectorFactory() {
	}

	/**
	 * An issue collector that logs the issues through the owner's logger.
	 */
	public static IssueCollector getIssueCollector(Class<?> owner) {
		Logger logger = LoggerFactory.getLogger(owner);
		return new IssueCollector() {
			@Override
			public void unrecognized(String path, String format, Object... args) {
				// Unrecognized issues go to debug, unsupported ones to warn, errors to error;
				// String.format runs even when the level is off.
				logger.debug("{}: {}", path, String.format(format, args));
			}

			@Override
			public void unsupported(String path, String format, Object... args) {
				logger.warn("{}: {}", path, String.format(format, args));
			}

			@Override
			public void error(String path, String message) {
				logger.error("{}: {}", path, message);
			}
		};
	}
}
