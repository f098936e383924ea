/*
 * Builds JSON objects and serializes values with one shared Jackson ObjectMapper. The mapper
 * leaves out null fields, reads fields directly, writes JSONizable values as their own raw JSON,
 * writes Instant, LocalDate and LocalTime as ISO strings, and writes rows as objects. Each
 * instance wraps a mutable ObjectNode: a factory creates it, put, object and array add fields to
 * it, and toJson serializes it.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.RawValue;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.impl.Lazy;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class Jsonizer implements JSONizable {

	/**
	 * Every empty() call returns this same instance, so a field put into it is seen by all later
	 * callers.
	 */
	private static Jsonizer EMPTY = new Jsonizer(JsonNodeFactory.instance.objectNode());

	// custom serializers for JSONizable, java.time types and rows
	private static ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.registerModule(new SimpleModule().addSerializer(new JSONizableSerializer())
					.addSerializer(new InstantSerializer()).addSerializer(new LocalDateSerializer())
					.addSerializer(new LocalTimeSerializer()).addSerializer(new RowSerializer()))
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	

	/**
	 * The object under construction; put, object and array change it in place.
	 */
	private final ObjectNode object;

	private Jsonizer(ObjectNode o) {
		this.object = o;
	}

	public static Jsonizer object(JSONizable j) {
		// Round-trips j's JSON through the mapper. Parse errors become CqnSyntaxException, and the
		// result must be a JSON object for the cast.
		return new Jsonizer(readObject(j.toJson()));
	}

	public static Jsonizer object(String key, Object value) {
		// The value is stored as a POJO and only serialized, with the custom serializers, when
		// toJson runs.
		return new Jsonizer(mapper.createObjectNode().putPOJO(key, value));
	}

	public static Jsonizer object(String key, JSONizable value) {
		// The value's JSON is embedded as raw text without being parsed or checked.
		return new Jsonizer(mapper.createObjectNode().putRawValue(key, new RawValue(value.toJson())));
	}

	public static Jsonizer empty() {
		return EMPTY;
	}

	/**
	 * Any serialization failure is rethrown as IllegalStateException.
	 */
	public static String json(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		}
	}

	private static ObjectNode readObject(String json) {
		try {
			return (ObjectNode) mapper.readTree(json);
		} catch (IOException e) {
			throw new CqnSyntaxException("Failed to parse '" + json + "': ", e);
		}
	}

	public Jsonizer put(String fieldName, Object value) {
		object.putPOJO(fieldName, value);
		return this;
	}

	/**
	 * Adds or replaces the field with a new empty object node and returns it for the caller to
	 * fill.
	 */
	public ObjectNode object(String fieldName) {
		return object.putObject(fieldName);
	}
	
	public ArrayNode array(String fieldName) {
		return object.putArray(fieldName);
	}


	@Override
	public String toJson() {
		return json(object);
	}

	private static class JSONizableSerializer extends StdSerializer<JSONizable> {
		private static final long serialVersionUID = 1L;

		public JSONizableSerializer() {
			this(null);
		}

		public JSONizableSerializer(Class<JSONizable> t) {
			super(t);
		}

		@Override
		public Class<JSONizable> handledType() {
			return JSONizable.class;
		}

		@Override
		public void serialize(JSONizable jsonizable, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			String json = jsonizable.toJson();
			// A null result from toJson is written as JSON null, not as an empty value.
			if (json != null) {
				gen.writeRawValue(json);
			} else {
				gen.writeNull();
			}
		}
	}

	private static class InstantSerializer extends StdSerializer<Instant> {
		private static final long serialVersionUID = 1L;

		public InstantSerializer() {
			this(null);
		}

		public InstantSerializer(Class<Instant> t) {
			super(t);
		}

		@Override
		public Class<Instant> handledType() {
			return Instant.class;
		}

		@Override
		public void serialize(Instant instant, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			// ISO_INSTANT always writes UTC with a trailing Z.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(instant));
		}
	}

	private static class LocalDateSerializer extends StdSerializer<LocalDate> {
		private static final long serialVersionUID = 1L;

		public LocalDateSerializer() {
			this(null);
		}

		public LocalDateSerializer(Class<LocalDate> t) {
			super(t);
		}

		@Override
		public Class<LocalDate> handledType() {
			return LocalDate.class;
		}

		@Override
		public void serialize(LocalDate localDate, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Written as an ISO date string; LocalDate has no zone, so none is written.
			gen.writeString(DateTimeFormatter.ISO_DATE.format(localDate));
		}
	}

	private static class LocalTimeSerializer extends StdSerializer<LocalTime> {
		private static final long serialVersionUID = 1L;

		public LocalTimeSerializer() {
			this(null);
		}

		public LocalTimeSerializer(Class<LocalTime> t) {
			super(t);
		}

		@Override
		public Class<LocalTime> handledType() {
			return LocalTime.class;
		}

		@Override
		public void serialize(LocalTime localTime, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeString(DateTimeFormatter.ISO_TIME.format(localTime));
		}
	}

	// writes a row as an object, skipping null and not yet loaded lazy values
	private static class RowSerializer extends StdSerializer<Row> {
		private static final long serialVersionUID = 1L;

		public RowSerializer() {
			this(null);
		}

		public RowSerializer(Class<Row> t) {
			super(t);
		}

		@Override
		public Class<Row> handledType() {
			return Row.class;
		}

		@Override
		public void serialize(Row row, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			gen.writeStartObject();
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				Object value = entry.getValue();
				// Such entries are left out entirely, not written as null fields.
				if (value == null || (value instanceof Lazy && !((Lazy) value).isLoaded())) {
					continue;
				}
				gen.writeFieldName(entry.getKey());
				// writeObject goes back through the mapper, so nested rows, JSONizables and
				// java.time values use the custom serializers.
				gen.writeObject(value);
			}
			gen.writeEndObject();
		}
	}	
}
