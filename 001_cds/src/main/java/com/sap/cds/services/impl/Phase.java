package com.sap.cds.services.impl;

/**
 * The phases of an event, in the order they are dispatched.
 */
public enum Phase {
	BEFORE, ON, AFTER;
}
