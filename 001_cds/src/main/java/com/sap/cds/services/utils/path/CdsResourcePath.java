package com.sap.cds.services.utils.path;

import com.sap.cds.reflect.CdsDefinition;

import java.util.stream.Stream;

/**
 * A node of a tree of served CDS resources: a service with its entities, actions and functions.
 */
public interface CdsResourcePath {

	/**
	 * @return the service, entity, action or function
	 */
	CdsDefinition getCdsDefinition();

	/**
	 * @return the path relative to the parent resource, e.g. "Books" below the path of its service
	 */
	String getPath();

	/**
	 * @return {@code true} if the resource is public for all events
	 */
	boolean isPublic();

	/**
	 * @return the events that are public on a resource that is not public
	 */
	Stream<String> publicEvents();

	/**
	 * @return the resources below this resource
	 */
	Stream<CdsResourcePath> subPaths();
}
