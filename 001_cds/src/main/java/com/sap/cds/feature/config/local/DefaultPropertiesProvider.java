/*
 * Builds configuration from a classpath YAML resource, then environment variables, then system
 * properties, all in the constructor. The YAML pass binds the first document whose plain profiles
 * include the active profile into a PropertiesRoot. A second pass rereads that same document as
 * plain maps and flattens it into dotted keys. Environment variables and system properties are
 * pushed onto the root object through reflective getter and setter chains, and are also kept in
 * their own maps. getProperty consults system properties, then environment, then YAML.
 */
package com.sap.cds.feature.config.local;

import com.google.common.io.Closeables;
import com.sap.cds.feature.config.PropertiesProvider;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.config.pojo.PlainProperties;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

public class DefaultPropertiesProvider implements PropertiesProvider {

	/**
	 * Both are read once per instance, defaulting to application.yaml and the default profile.
	 */
	private final String configFile = System.getProperty("configFile", "application.yaml");
	private final String configProfile = System.getProperty("configProfile", "default");

	/**
	 * Null only while loadYaml runs; it is set to a fresh PropertiesRoot if no document matches,
	 * so later code can rely on it.
	 */
	private PropertiesRoot root;
	/**
	 * All three maps are keyed by normalizeKey output, which lets lookups ignore case, dashes and
	 * underscores.
	 */
	private Map<String, Object> yamlMap = new HashMap<>();
	private Map<String, Object> systemPropsMap = new HashMap<>();
	private Map<String, Object> envMap = new HashMap<>();

	/**
	 * The order matters: root must exist before handleProperty traverses it, and system properties
	 * come last, so their setters overwrite environment values for the same key.
	 */
	public DefaultPropertiesProvider() {
		loadYaml();
		loadEnvironmentVariables();
		loadSystemProperties();
	}

	private void loadYaml() {
		// Read pojos
		int position = -1;
		// The resource is opened twice because the typed pass cannot also produce the raw map;
		// position links the two passes.
		InputStream pojoInputStream = DefaultPropertiesProvider.class.getClassLoader().getResourceAsStream(configFile);
		if (pojoInputStream != null) {
			Representer representer = new Representer();
			representer.getPropertyUtils().setSkipMissingProperties(true);
			Yaml yaml = new Yaml(new CustomConstructor(PropertiesRoot.class), representer);

			// Iterating all documents, separated by "---". We later need to know the position in
			// the file of the correct document.
			for (Object object : yaml.loadAll(pojoInputStream)) {
				// After the break, position holds the index of the matching document. If nothing
				// matched, root stays null and the map pass below is skipped.
				++position;
				if (object instanceof PropertiesRoot) {
					PropertiesRoot properties = (PropertiesRoot) object;
					// For example, a profiles value of "default, cloud" splits into "default" and
					// " cloud", and both are trimmed before comparison.
					String[] profiles = properties.getPlain().getProfiles().split(",");
					if (Arrays.asList(profiles).stream().map(profile -> profile.trim())
							.anyMatch(trimmed -> trimmed.equals(configProfile))) {
						root = properties;
						break;
					}
				}
			}
			Closeables.closeQuietly(pojoInputStream);
		}

		// Read keys for lookup in map
		if (root != null && position >= 0) {
			// Read entries of yaml, based on the findings from above
			InputStream mapInputStream = DefaultPropertiesProvider.class.getClassLoader()
					.getResourceAsStream(configFile);
			if (mapInputStream != null) {
				// SafeConstructor yields plain maps and lists instead of PropertiesRoot, which
				// writeToYamlMap needs.
				Yaml yaml = new Yaml(new SafeConstructor());
				int documentIndex = -1;
				for (Object object : yaml.loadAll(mapInputStream)) {
					// Only the document at the matched index is flattened; the others are iterated
					// past.
					if (position == ++documentIndex && object instanceof Map) {
						writeToYamlMap(null, (Map<?, ?>) object);
					}
				}
				Closeables.closeQuietly(mapInputStream);
			}
		}

		if (root == null) {
			root = new PropertiesRoot();
		}
	}

	// SnakeYaml needs help to deserialize our custom types, such as Duration
	private static class CustomConstructor extends Constructor {
		public CustomConstructor(Class<? extends Object> theRoot) {
			super(theRoot);

			// Lets Duration fields in the property classes be filled from scalar YAML values.
			typeDefinitions.put(Duration.class, new DurationTypeDescription());
		}

		private static class DurationTypeDescription extends TypeDescription {
			public DurationTypeDescription() {
				super(Duration.class);
			}

			@Override
			public Object newInstance(Node node) {
				ScalarNode snode = (ScalarNode) node;
				// Expects ISO-8601 text such as PT30S; other text makes Duration.parse throw.
				return Duration.parse(snode.getValue());
			}
		}
	}

	// Depth first, translate all entries of the yaml map into single keys.
	// e.g. cds:
	// model:
	// keepEnums: true
	// becomes "cds.model.keepenums" = true
	private void writeToYamlMap(String prefix, Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String key;
			if (prefix == null) {
				key = entry.getKey().toString();
			} else {
				key = prefix + "." + entry.getKey().toString();
			}
			if (entry.getValue() instanceof Map) {
				writeToYamlMap(key, (Map<?, ?>) entry.getValue());
				continue;
			}
			// List values are dropped, so they are never reachable through getProperty.
			if (entry.getValue() instanceof Iterable<?>) {
				// Only support map based approach for configuration values
				continue;
			}
			yamlMap.put(normalizeKey(key), entry.getValue());
		}
	}

	private void loadSystemProperties() {
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			// Non-String keys or values in System.getProperties() are ignored.
			if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
				handleProperty(root, (String) entry.getKey(), (String) entry.getValue());
				systemPropsMap.put(normalizeKey((String) entry.getKey()), entry.getValue());
			}
		}
	}

	private void loadEnvironmentVariables() {
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			handleProperty(root, entry.getKey(), entry.getValue());
			envMap.put(normalizeKey(entry.getKey()), entry.getValue());
		}
	}

	/**
	 * Tries to separate the property key into parts, thereby traversing the {@code root}
	 * object. If successful the leaf of the property key is set to the {@code root} object. For
	 * this to happen we need setters for the ultimate setter and getters of the parent objects.
	 * These methods are entirely resolved via reflection, beware.
	 * 
	 * @param root the object where to set the property
	 * @param propertyKey the key of the property, optimally in kebab-case
	 * @param propertyValue the property value which to set
	 */
	private void handleProperty(Object root, String propertyKey, String propertyValue) {
		// Example: CDS_MODEL_KEEP-ENUMS normalizes to cds.model.keepenums, so the chain is getCds,
		// then getModel, then setKeepenums with a converted value. Keys without matching methods,
		// such as PATH, end the walk silently.
		Object obj = root;
		String key = normalizeKey(propertyKey);
		String[] keyParts = key.split("\\.");
		for (int i = 0; i < keyParts.length; i++) {
			String keyPart = keyParts[i];

			// Every part except the last must resolve to a getter; the last must resolve to a
			// setter.
			boolean getter = i < keyParts.length - 1;
			Method method = findGetterOrSetterMethod(obj.getClass(), getter, keyPart);
			if (method == null) {
				return;
			}

			try {
				if (getter) {
					obj = method.invoke(obj);
				} else {
					method.invoke(obj, convertValue(propertyValue, method.getParameters()[0].getType()));
				}
			} catch (Exception e) {
				// Reflection failures and conversion errors, such as a non-numeric value for an
				// int setter, abort construction.
				throw new RuntimeException("Failed to handle property " + propertyKey, e);
			}
		}
	}

	private String normalizeKey(String key) {
		// Example: "my-app_Name" becomes "myapp.name", since dashes are removed and underscores
		// become dots.
		return key.replace("-", "").replace("_", ".").toLowerCase(Locale.ENGLISH);
	}

	private Method findGetterOrSetterMethod(Class<?> clazz, boolean getter, String name) {
		// We want to be case and kebab-case insensitive
		for (Method method : clazz.getMethods()) {
			// Method names are lowercased and compared with the already lowercased key part, so
			// matching is case insensitive.
			String methodName = method.getName().toLowerCase(Locale.ENGLISH);
			if (getter) {
				if (((methodName.startsWith("get") && methodName.equals("get" + name))
						|| (methodName.startsWith("is") && methodName.equals("is" + name)))
						&& method.getParameterCount() == 0 && !method.getReturnType().equals(void.class)) {
					return method;
				}
			} else {
				if (methodName.startsWith("set") && methodName.equals("set" + name)
						&& method.getParameterCount() == 1 && method.getReturnType().equals(void.class)) {
					return method;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> T convertValue(String value, Class<T> type) {
		if (type.equals(String.class)) {
			return (T) value;
		} else if (type.equals(Integer.class) || type.equals(int.class)) {
			return (T) Integer.valueOf(Integer.parseInt(value));
		} else if (type.equals(Long.class) || type.equals(long.class)) {
			return (T) Long.valueOf(Long.parseLong(value));
		} else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
			return (T) Boolean.valueOf(Boolean.parseBoolean(value));
		} else if (type.equals(Duration.class)) {
			return (T) Duration.parse(value);
		}
		throw new UnsupportedOperationException("Type " + type + " not supported");
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T bindPropertyClass(String section, Class<T> clazz) {
		// Returns the objects held by root, so the caller sees the values bound at construction.
		if ("cds".equals(section) && CdsProperties.class.equals(clazz)) {
			return (T) root.getCds();
		} else if ("plain".equals(section) && PlainProperties.class.equals(clazz)) {
			return (T) root.getPlain();
		}
		throw new UnsupportedOperationException("Currently only CdsProperties and PlainProperties are supported");
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Precedence is system property, then environment variable, then the selected YAML
		// document.
		String normalizedKey = normalizeKey(key);
		Object value = systemPropsMap.get(normalizedKey);
		if (value == null) {
			value = envMap.get(normalizedKey);
		}
		if (value == null) {
			value = yamlMap.get(normalizedKey);
		}
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public <T> T getProperty(String key, Class<T> clazz, T defaultValue) {
		String value = getProperty(key);
		// A missing value returns defaultValue unconverted; a present value goes through
		// convertValue and may throw.
		return value == null ? defaultValue : convertValue(value, clazz);
	}

	@Override
	public boolean isActiveFeature() {
		return true;
	}

	@Override
	public String getFeatureName() {
		return "Default Properties Provider";
	}

	/**
	 * The top-level YAML keys cds and plain bind here. Both fields start as empty instances, so a
	 * document or a missing match still leaves non-null sections.
	 */
	public static class PropertiesRoot {
		CdsProperties cds = new CdsProperties();
		PlainProperties plain = new PlainProperties();

		public CdsProperties getCds() {
			return cds;
		}

		public void setCds(CdsProperties cds) {
			this.cds = cds;
		}

		public PlainProperties getPlain() {
			return plain;
		}

		public void setPlain(PlainProperties plain) {
			this.plain = plain;
		}
	}
}
