package com.sap.cds.services.impl.messaging.message;

import com.sap.cds.services.messaging.message.StringMessageEventContext;

/**
 * Represents a CDS Meta Messaging Format with a plain string, no restriction
 */
public class StringMessage {
	private String stringMessage;
	
	public StringMessage(String message) {
		this.stringMessage = message;
	}
	
	public StringMessageEventContext toStringMessageEventContext() {
		StringMessageEventContext ctx = StringMessageEventContext.create();
		// The raw string becomes the data as is, without any parsing.
		ctx.setData(stringMessage);
		
		return ctx;
	}
}
