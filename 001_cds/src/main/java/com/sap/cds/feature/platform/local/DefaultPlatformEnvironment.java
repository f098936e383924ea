/*
 * Turns the JSON held in the VCAP_APPLICATION and VCAP_SERVICES configuration properties into
 * application properties and service bindings. Both public methods go through read, which fetches
 * the property from the Properties provider and parses it with the shared Jackson mapper. read
 * yields null when the value is missing or blank. getServiceBindings wraps each binding object in
 * a Binding, whose getters look up their key in the parsed map on every call.
 */
package com.sap.cds.feature.platform.local;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.platform.ApplicationProperties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.feature.platform.ServiceBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the application and its service bindings from the JSON values VCAP_APPLICATION and
 * VCAP_SERVICES of the configuration (system properties, environment variables or YAML). Without
 * them the application has default properties and no bindings.
 */
public class DefaultPlatformEnvironment implements PlatformEnvironment {

	/**
	 * One mapper is shared by every instance and call; it is used only for readValue.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@Override
	public ApplicationProperties getApplicationProperties() {
		// A missing or blank VCAP_APPLICATION gives null, so both values fall back to the defaults
		// below. Name and id are taken once, at this call, so later changes to the configuration
		// do not reach the returned object.
		Map<String, Object> application = read("VCAP_APPLICATION", new TypeReference<Map<String, Object>>() {});
		String name = application != null ? (String) application.get("application_name") : null;
		String id = application != null ? (String) application.get("application_id") : null;
		return new ApplicationProperties() {
			@Override
			public String getApplicationName() {
				// Without an application_name the name is "application".
				return name != null ? name : "application";
			}

			@Override
			public String getApplicationId() {
				// A missing application_id yields an empty string rather than null.
				return id != null ? id : "";
			}
		};
	}

	/**
	 * VCAP_SERVICES maps each service to the list of its bindings.
	 */
	@Override
	public Stream<ServiceBinding> getServiceBindings() {
		// Each key is a service name and its value a list of binding objects. For example,
		// {"db":[{...},{...}],"log":[{...}]} gives three bindings, two of them with service "db".
		Map<String, List<Map<String, Object>>> services = read("VCAP_SERVICES",
				new TypeReference<Map<String, List<Map<String, Object>>>>() {});
		// A missing or blank VCAP_SERVICES means no bindings rather than an error.
		if (services == null) {
			return Stream.empty();
		}
		List<ServiceBinding> bindings = new ArrayList<>();
		// Bindings come in the parsed map's iteration order, and within one service in list order.
		services.forEach((service, entries) -> entries.forEach(entry -> bindings.add(new Binding(service, entry))));
		return bindings.stream();
	}

	/**
	 * Returns null for a missing, empty or whitespace-only value, so callers read null as "not
	 * set". Text that Jackson cannot read as the requested type becomes an IllegalStateException
	 * naming the key, with the parse error as its cause.
	 */
	private static <T> T read(String key, TypeReference<T> type) {
		String json = Properties.getProvider().getProperty(key);
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to parse " + key, e);
		}
	}

	/**
	 * Keeps the service name and the raw binding map. Absent string keys give null, while tags and
	 * credentials fall back to empty collections.
	 */
	private static class Binding implements ServiceBinding {
		private final String service;
		private final Map<String, Object> entry;

		Binding(String service, Map<String, Object> entry) {
			this.service = service;
			this.entry = entry;
		}

		@Override
		public String getServiceInstanceName() {
			return (String) entry.get("name");
		}

		@Override
		public String getService() {
			return service;
		}

		@Override
		public String getServicePlan() {
			return (String) entry.get("plan");
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> getTags() {
			List<String> tags = (List<String>) entry.get("tags");
			// A present tags list is returned as stored in the parsed map.
			return tags != null ? tags : Collections.emptyList();
		}

		@SuppressWarnings("unchecked")
		@Override
		public Map<String, Object> getCredentials() {
			Map<String, Object> credentials = (Map<String, Object>) entry.get("credentials");
			return credentials != null ? credentials : Collections.emptyMap();
		}

		@Override
		public String getLabel() {
			return (String) entry.get("label");
		}
	}
}
