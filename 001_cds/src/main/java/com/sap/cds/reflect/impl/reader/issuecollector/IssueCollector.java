package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * Collects the issues found while reading a CSN model, per model path. Reading goes on after an
 * issue.
 */
public interface IssueCollector {

	void unrecognized(String path, String format, Object... args);

	void unsupported(String path, String format, Object... args);

	void error(String path, String message);
}
