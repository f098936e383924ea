package com.sap.cds.adapter;

import java.util.stream.Stream;

/**
 * A node of a tree of URL paths, e.g. a servlet path with the paths of the services it serves.
 */
public interface UrlResourcePath {

	/**
	 * @return the absolute path, possibly ending with "/*" (directory) or "/**" (recursive)
	 */
	String getPath();

	/**
	 * @return {@code true} if the path is public for all events
	 */
	boolean isPublic();

	/**
	 * @return the events (HTTP methods) that are public on a path that is not public
	 */
	Stream<String> publicEvents();

	/**
	 * @return the paths below this path
	 */
	Stream<UrlResourcePath> subPaths();
}
