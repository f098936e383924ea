package com.sap.cds.services.handler;

/**
 * Decides for which event and entity a handler is called. The entity is "" for events without a
 * target.
 */
@FunctionalInterface
public interface EventPredicate {

	/**
	 * Matches every event on every entity.
	 */
	EventPredicate ALL = (event, entity) -> true;

	boolean test(String event, String entity);

}
