/*
 * Wraps any JSON object as a string-keyed map, either parsed from text or taken as given, and
 * passes that map as the data of a new JSON message event context.
 */
package com.sap.cds.services.impl.messaging.message;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.messaging.message.JsonMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a CDS Meta Messaging Format with any JSON object, no restriction
 */
public class JsonMessage {
	private static ObjectMapper mapper = new ObjectMapper();
	
	private Map<String, Object> json;
	
	public JsonMessage(String jsonString) {
		try {
			TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
			// The anonymous TypeReference keeps the map's generic type for Jackson; text that is
			// not a JSON object fails here and is rethrown as an invalid JSON message error.
			this.json = mapper.readValue(jsonString, typeRef);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_JSON_MESSAGE, e);
		}
	}
	
	public JsonMessage(Map<String, Object> json) {
		this.json = json;
	}
	
	public JsonMessageEventContext toJsonMessageEventContext() {
		JsonMessageEventContext ctx = JsonMessageEventContext.create();
		
		ctx.setData(json);
		
		return ctx;
	}
}
