package com.sap.cds.impl;

import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Runs an action and logs the given message with the elapsed time at debug level.
 */
public class TimingLogger {

	private final Logger logger;

	public TimingLogger(Logger logger) {
		this.logger = logger;
	}

	public <T> T debug(Supplier<T> action, String format, Object... args) {
		return debug(action, format, () -> args);
	}

	/**
	 * The arguments are computed only when debug logging is enabled.
	 */
	public <T> T debug(Supplier<T> action, String format, Supplier<Object[]> args) {
		if (!logger.isDebugEnabled()) {
			return action.get();
		}
		long start = System.nanoTime();
		try {
			return action.get();
		} finally {
			Object[] a = args.get();
			Object[] withTime = Arrays.copyOf(a, a.length + 1);
			withTime[a.length] = (System.nanoTime() - start) / 1_000_000;
			logger.debug(format + " ({} ms)", withTime);
		}
	}
}
