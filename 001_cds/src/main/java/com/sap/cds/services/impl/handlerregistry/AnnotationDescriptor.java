package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.impl.Phase;

/**
 * One phase annotation (@Before, @On or @After) of a handler method with its events.
 */
public class AnnotationDescriptor {

	private final Phase phase;
	private String[] events;

	AnnotationDescriptor(Phase phase, String[] events) {
		this.phase = phase;
		this.events = events;
	}

	public Phase getPhase() {
		return phase;
	}

	/**
	 * @return the events of the annotation or, if it names none, those inferred from the method's
	 *         parameters; possibly empty
	 */
	public String[] getEvents() {
		return events;
	}

	void setEvents(String[] events) {
		this.events = events;
	}

}
