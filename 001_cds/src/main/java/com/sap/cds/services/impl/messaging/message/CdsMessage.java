package com.sap.cds.services.impl.messaging.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.platform.ApplicationProperties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.services.messaging.message.CdsMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a CDS Meta Messaging Format
 */
public class CdsMessage {
	/**
	 * One mapper is shared by all parse calls; Jackson's ObjectMapper is thread-safe for reading
	 * once it is configured.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	
	@JsonProperty("specversion")
	private String specversion;
	@JsonProperty("type")
	private String type;
	@JsonProperty("source")
	private String source;
	@JsonProperty("subject")
	private String subject;
	@JsonProperty("id")
	private String id;
	@JsonProperty("datacontenttype")
	private String datacontenttype;
	@JsonProperty("dataschema")
	private String dataschema;
	@JsonProperty("sappassport")
	private String sappassport;
	@JsonProperty("time")
	private String time;
	@JsonProperty("data")
	private Map<String, Object> data;
	
	/**
	 * Create Cds Message format
	 * @param service Cds service name
	 * @param event Event name
	 * @param data Data to send
	 * @return Cds Messsage
	 */
	public static CdsMessage create(String service, String event, Map<String, Object> data) {
		CdsMessage result = new CdsMessage();
		result.specversion = "1.0";
		result.datacontenttype = "application/json";
		// The time is formatted in UTC with an offset, so it ends in "Z". toCdsMessageEventContext
		// parses it back with the same formatter.
		result.time = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.now().atZone(ZoneId.of("UTC")));
		result.id = UUID.randomUUID().toString();
		
		CdsProperties.Service serviceCfg = Properties.getCds().getService(service);
        if (serviceCfg != null) {
        	result.source = serviceCfg.getSource();
        }

        // if no source is configured yet, create a default value
        if (result.source == null) {
        	ApplicationProperties appProperties = PlatformEnvironment.INSTANCE.getApplicationProperties();
        	result.source = "/default/" + appProperties.getApplicationName();
        }
        
		// For example, service "my.CatalogService" and event "created" give the type
		// "my.CatalogService.created". Only the text after the last dot is recovered as the event
		// name.
		result.type = service + '.' + event;
		result.data = data;

		return result;
	}
	
	/**
	 * Create CdsMessage from JSON String
	 * @param jsonString String with JSON notation
	 * @return POJO
	 */
	public static CdsMessage parse(String jsonString) {
		try {
			// A default ObjectMapper also fails on unknown JSON properties. Any Jackson
			// IOException is reported as INVALID_CDS_MESSAGE.
			return mapper.readValue(jsonString, CdsMessage.class);
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CDS_MESSAGE, e);
		}
	}
	
	/**
	 * Creates the event context, using the part of the type after the last dot as event name
	 * @return CdsMessageEventContext
	 */
	public CdsMessageEventContext toCdsMessageEventContext() {
		// A type without a dot is used whole as the event name.
		String event = type;
		if (type.indexOf('.') != -1) {
			event = type.substring(type.lastIndexOf('.')+1);
		}
		CdsMessageEventContext ctx = CdsMessageEventContext.create(event);
		ctx.setSpecVersion(specversion);
		ctx.setType(type);
		ctx.setSource(source);
		ctx.setSubject(subject);
		ctx.setId(id);
		ctx.setDataContentType(datacontenttype);
		ctx.setDataSchema(dataschema);
		ctx.setSapPassport(sappassport);
		// The time must be ISO offset date-time text, otherwise parsing throws a
		// DateTimeParseException.
		ctx.setTime(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(time)));
		ctx.setData(data);
		
		return ctx;
	}
}
