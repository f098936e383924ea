package com.sap.cds.feature.config.pojo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO representation of the "cds" section. Every subsection is created with its defaults, so
 * getter chains never meet {@code null}.
 */
public class CdsProperties {
	private Model model = new Model();
	private Map<String, Service> services = new HashMap<>();
	private DataSource dataSource = new DataSource();
	private Messaging messaging = new Messaging();
	private Errors errors = new Errors();
	private Drafts drafts = new Drafts();
	private Security security = new Security();
	private Query query = new Query();
	private Locales locales = new Locales();
	private MultiTenancy multiTenancy = new MultiTenancy();

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Map<String, Service> getServices() {
		return services;
	}

	/**
	 * A service without a name takes its key as name.
	 */
	public void setServices(Map<String, Service> services) {
		services.forEach((key, service) -> {
			if (service != null && service.getName() == null) {
				service.setName(key);
			}
		});
		this.services = services;
	}

	/**
	 * @param name the qualified name of the service
	 * @return the configured service of this name, or an empty one with defaults
	 */
	public Service getService(String name) {
		return services.values().stream().filter(s -> s != null && name.equals(s.getName())).findFirst().orElseGet(() -> {
			Service service = new Service();
			service.setName(name);
			return service;
		});
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Messaging getMessaging() {
		return messaging;
	}

	public void setMessaging(Messaging messaging) {
		this.messaging = messaging;
	}

	public Errors getErrors() {
		return errors;
	}

	public void setErrors(Errors errors) {
		this.errors = errors;
	}

	public Drafts getDrafts() {
		return drafts;
	}

	public void setDrafts(Drafts drafts) {
		this.drafts = drafts;
	}

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public Locales getLocales() {
		return locales;
	}

	public void setLocales(Locales locales) {
		this.locales = locales;
	}

	public MultiTenancy getMultiTenancy() {
		return multiTenancy;
	}

	public void setMultiTenancy(MultiTenancy multiTenancy) {
		this.multiTenancy = multiTenancy;
	}

	/**
	 * A switch, used by several sections.
	 */
	public static class Enabled {
		private boolean enabled;

		public Enabled() {
		}

		public Enabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static class Model {
		/**
		 * Classpath resource or file; if it can't be loaded, an empty model is used.
		 */
		private String csnPath = "csn.json";

		public String getCsnPath() {
			return csnPath;
		}

		public void setCsnPath(String csnPath) {
			this.csnPath = csnPath;
		}
	}

	/**
	 * Configuration of a model definition (an entity or event) of a service.
	 */
	public static class Definition {
		private ServiceMessaging messaging = new ServiceMessaging();
		private Map<String, Definition> definitions = new HashMap<>();

		public ServiceMessaging getMessaging() {
			return messaging;
		}

		public void setMessaging(ServiceMessaging messaging) {
			this.messaging = messaging;
		}

		public Map<String, Definition> getDefinitions() {
			return definitions;
		}

		public void setDefinitions(Map<String, Definition> definitions) {
			this.definitions = definitions;
		}

		/**
		 * @param name the name relative to this definition, e.g. an entity of a service or an
		 *        event of an entity
		 * @return the configured definition, or an empty one with defaults
		 */
		public Definition getDefinition(String name) {
			Definition definition = definitions.get(name);
			return definition == null ? new Definition() : definition;
		}
	}

	public static class Service extends Definition {
		/**
		 * The qualified name of the service.
		 */
		private String name;
		/**
		 * The source of the messages the service sends; by default "/default/" and the
		 * application name.
		 */
		private String source;
		private Serve serve = new Serve();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public Serve getServe() {
			return serve;
		}

		public void setServe(Serve serve) {
			this.serve = serve;
		}
	}

	public static class Serve {
		private boolean ignore;

		public boolean isIgnore() {
			return ignore;
		}

		public void setIgnore(boolean ignore) {
			this.ignore = ignore;
		}
	}

	/**
	 * Messaging of a service or definition. Unset values are {@code null}: then annotations decide.
	 */
	public static class ServiceMessaging {
		private Boolean enabled;
		private List<String> topics = new ArrayList<>();
		private String type;
		private String topicNamespace;

		public Boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(Boolean enabled) {
			this.enabled = enabled;
		}

		public List<String> getTopics() {
			return topics;
		}

		public void setTopics(List<String> topics) {
			this.topics = topics;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getTopicNamespace() {
			return topicNamespace;
		}

		public void setTopicNamespace(String topicNamespace) {
			this.topicNamespace = topicNamespace;
		}
	}

	public static class DataSource {
		private String csvFileSuffix = ".csv";
		/**
		 * Folders of CSV files, a trailing "**" includes sub folders.
		 */
		private List<String> csvPaths = new ArrayList<>(Arrays.asList("db/**", "srv/**"));
		/**
		 * "always", "embedded" (only with an embedded database) or {@code null} for none.
		 */
		private String csvInitializationMode;
		private boolean embedded;

		public String getCsvFileSuffix() {
			return csvFileSuffix;
		}

		public void setCsvFileSuffix(String csvFileSuffix) {
			this.csvFileSuffix = csvFileSuffix;
		}

		public List<String> getCsvPaths() {
			return csvPaths;
		}

		public void setCsvPaths(List<String> csvPaths) {
			this.csvPaths = csvPaths;
		}

		public String getCsvInitializationMode() {
			return csvInitializationMode;
		}

		public void setCsvInitializationMode(String csvInitializationMode) {
			this.csvInitializationMode = csvInitializationMode;
		}

		public boolean getEmbedded() {
			return embedded;
		}

		public void setEmbedded(boolean embedded) {
			this.embedded = embedded;
		}
	}

	public static class Messaging {
		/**
		 * File of the file-based broker; a temp file if {@code null}.
		 */
		private String filePath;

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
	}

	public static class Errors {
		private boolean extended;
		private Enabled stackMessages = new Enabled(false);

		public boolean isExtended() {
			return extended;
		}

		public void setExtended(boolean extended) {
			this.extended = extended;
		}

		public Enabled getStackMessages() {
			return stackMessages;
		}

		public void setStackMessages(Enabled stackMessages) {
			this.stackMessages = stackMessages;
		}
	}

	public static class Drafts {
		private Duration cancellationTimeout = Duration.ofMinutes(15);
		private Enabled associationsToInactiveEntities = new Enabled(false);
		private GC gc = new GC();

		public Duration getCancellationTimeout() {
			return cancellationTimeout;
		}

		public void setCancellationTimeout(Duration cancellationTimeout) {
			this.cancellationTimeout = cancellationTimeout;
		}

		public Enabled getAssociationsToInactiveEntities() {
			return associationsToInactiveEntities;
		}

		public void setAssociationsToInactiveEntities(Enabled associationsToInactiveEntities) {
			this.associationsToInactiveEntities = associationsToInactiveEntities;
		}

		public GC getGc() {
			return gc;
		}

		public void setGc(GC gc) {
			this.gc = gc;
		}

		public static class GC {
			private boolean enabled = true;
			/**
			 * Must be positive.
			 */
			private Duration interval = Duration.ofHours(6);

			public boolean isEnabled() {
				return enabled;
			}

			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
			}

			public Duration getInterval() {
				return interval;
			}

			public void setInterval(Duration interval) {
				this.interval = interval;
			}
		}
	}

	public static class Security {
		private Enabled draftProtection = new Enabled(true);
		private Enabled instanceBasedAuthorization = new Enabled(true);
		private Xsuaa xsuaa = new Xsuaa();

		public Enabled getDraftProtection() {
			return draftProtection;
		}

		public void setDraftProtection(Enabled draftProtection) {
			this.draftProtection = draftProtection;
		}

		public Enabled getInstanceBasedAuthorization() {
			return instanceBasedAuthorization;
		}

		public void setInstanceBasedAuthorization(Enabled instanceBasedAuthorization) {
			this.instanceBasedAuthorization = instanceBasedAuthorization;
		}

		public Xsuaa getXsuaa() {
			return xsuaa;
		}

		public void setXsuaa(Xsuaa xsuaa) {
			this.xsuaa = xsuaa;
		}

		public static class Xsuaa {
			/**
			 * The instance name of the xsuaa binding to use; any if {@code null}.
			 */
			private String serviceName;

			public String getServiceName() {
				return serviceName;
			}

			public void setServiceName(String serviceName) {
				this.serviceName = serviceName;
			}
		}
	}

	public static class Query {
		private Enabled implicitSorting = new Enabled(true);

		public Enabled getImplicitSorting() {
			return implicitSorting;
		}

		public void setImplicitSorting(Enabled implicitSorting) {
			this.implicitSorting = implicitSorting;
		}
	}

	public static class Locales {
		private Normalization normalization = new Normalization();

		public Normalization getNormalization() {
			return normalization;
		}

		public void setNormalization(Normalization normalization) {
			this.normalization = normalization;
		}

		public static class Normalization {
			/**
			 * Whether the built-in white list of locales applies.
			 */
			private boolean defaults = true;
			/**
			 * Language tags of further locales that are kept as they are.
			 */
			private List<String> whiteList = new ArrayList<>();

			public boolean isDefaults() {
				return defaults;
			}

			public void setDefaults(boolean defaults) {
				this.defaults = defaults;
			}

			public List<String> getWhiteList() {
				return whiteList;
			}

			public void setWhiteList(List<String> whiteList) {
				this.whiteList = whiteList;
			}
		}
	}

	public static class MultiTenancy {
		private Sidecar sidecar = new Sidecar();
		private Deployer deployer = new Deployer();

		public Sidecar getSidecar() {
			return sidecar;
		}

		public void setSidecar(Sidecar sidecar) {
			this.sidecar = sidecar;
		}

		public Deployer getDeployer() {
			return deployer;
		}

		public void setDeployer(Deployer deployer) {
			this.deployer = deployer;
		}

		public static class Sidecar {
			/**
			 * MTX is off if {@code null}.
			 */
			private String url;
			/**
			 * Whether the authenticated user's token is forwarded to the sidecar instead of a
			 * client-credential token.
			 */
			private boolean reuseToken;
			private Cache cache = new Cache();

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public boolean getReuseToken() {
				return reuseToken;
			}

			public void setReuseToken(boolean reuseToken) {
				this.reuseToken = reuseToken;
			}

			public Cache getCache() {
				return cache;
			}

			public void setCache(Cache cache) {
				this.cache = cache;
			}

			/**
			 * Times in seconds.
			 */
			public static class Cache {
				private long maxSize = 1000;
				private long expirationTime = 600;
				private long refreshTime = 60;

				public long getMaxSize() {
					return maxSize;
				}

				public void setMaxSize(long maxSize) {
					this.maxSize = maxSize;
				}

				public long getExpirationTime() {
					return expirationTime;
				}

				public void setExpirationTime(long expirationTime) {
					this.expirationTime = expirationTime;
				}

				public long getRefreshTime() {
					return refreshTime;
				}

				public void setRefreshTime(long refreshTime) {
					this.refreshTime = refreshTime;
				}
			}
		}

		public static class Deployer {
			/**
			 * The dynamic deployer is off if {@code null}.
			 */
			private String url;

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}
		}
	}
}
