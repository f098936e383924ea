/*
 * Builds an event envelope whose fields Jackson writes under the names in the JsonProperty
 * annotations. The create method fills every field: a fixed version and content type, a source
 * made from the application name, a fresh random ID and the current time.
 */
package com.sap.cds.services.impl.messaging.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sap.cds.feature.platform.PlatformEnvironment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

/**
 * Represents the S/4HANA Event Messaging Format (CloudEvents 0.1 attributes)
 */
public class S4HanaMessage {
	@JsonProperty("eventType")
	private String eventType;
	@JsonProperty("cloudEventsVersion")
	private String cloudEventsVersion;
	@JsonProperty("source")
	private String source;
	/**
	 * The field is named eventId, but the annotation keeps eventID as the JSON key.
	 */
	@JsonProperty("eventID")
	private String eventId;
	@JsonProperty("eventTime")
	private String eventTime;
	@JsonProperty("contentType")
	private String contentType;
	@JsonProperty("data")
	private Map<String, Object> data;

	/**
	 * Create S/4HANA Message format
	 * @param event Event name
	 * @param data Data to send
	 * @return S/4HANA Message
	 */
	public static S4HanaMessage create(String event, Map<String, Object> data) {
		S4HanaMessage result = new S4HanaMessage();
		result.eventType = event;
		result.cloudEventsVersion = "0.1";
		result.source = "/default/" + PlatformEnvironment.INSTANCE.getApplicationProperties().getApplicationName();
		result.eventId = UUID.randomUUID().toString();
		// The current instant is placed in the UTC zone, so ISO_OFFSET_DATE_TIME writes its zero
		// offset as Z.
		result.eventTime = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.now().atZone(ZoneId.of("UTC")));
		result.contentType = "application/json";
		result.data = data;

		return result;
	}
}
