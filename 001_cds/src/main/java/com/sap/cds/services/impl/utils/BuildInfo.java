/*
 * Reads build metadata from classpath properties resources and exposes selected entries filtered
 * by a detail level. Each subclass of CdsPropertyInfo passes a resource path and a map from its
 * own short keys to the file's property names, each with a Details level. The constructor loads
 * the file once and keeps only mapped, non-empty entries under the short keys. info(details) then
 * returns the entries whose level is within the requested one. log() builds the git and maven
 * readers and logs their LOW-level entries, each prefixed with the reader's name.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.services.utils.info.CdsInfo;
import com.sap.cds.services.utils.info.CdsInfo.Details;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildInfo {

	private static final Logger logger = LoggerFactory.getLogger(BuildInfo.class);

	/**
	 * Pairs the property name as written in the resource with the Details level needed before the
	 * entry is reported.
	 */
	private static class KeyInfo {
		String fileKey;
		Details details;

		KeyInfo(String fileKey, Details details) {
			this.fileKey = fileKey;
			this.details = details;
		}
	}

	abstract static class CdsPropertyInfo implements CdsInfo {

		/**
		 * Starts as an empty map so that info(...) still works, returning nothing, when loading
		 * fails; on success it is replaced by an unmodifiable map keyed by short names.
		 */
		Map<String, Object> info = new HashMap<>();
		Map<String, KeyInfo> keyMap;

		CdsPropertyInfo(String resourceLocation, Map<String, KeyInfo> keyMap) {
			this.keyMap = keyMap;
			try {
				// The key mapper turns a file key into the short key whose fileKey matches it
				// ignoring case, or null when none matches, so unmapped properties are dropped;
				// for example "git.commit.id" and "GIT.COMMIT.ID" both become "commit.id".
				this.info = Collections.unmodifiableMap(
						loadFrom(resourceLocation, key -> keyMap.entrySet().stream()
								.filter(entry -> entry.getValue().fileKey.equalsIgnoreCase(key))
								.map(Entry::getKey).findAny().orElse(null)));
			} catch (IOException e) {
				// A missing or unreadable resource is only logged, and the instance stays usable
				// with empty info.
				logger.error("Failed to load info from {}", resourceLocation, e);
			}
		}

		@Override
		public Map<String, Object> info(Details details) {
			// An entry is kept when its level's ordinal is not greater than the requested one, so
			// the declaration order of Details decides inclusion; asking for an entry's own level
			// always includes it.
			return info.entrySet().stream()
					.filter(g -> keyMap.get(g.getKey()).details.ordinal() <= details.ordinal())
					.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
		}

		private static Map<String, Object> loadFrom(String location, Function<String, String> keyMapper) throws IOException {
			Properties source = new Properties();
			// getResourceAsStream returns null rather than throwing when nothing is found, so the
			// null check turns that case into the IOException that the constructor logs.
			InputStream is = BuildInfo.class.getResourceAsStream(location);
			if (is == null) {
				throw new IOException("Failed to load from location '" + location + "'");
			}
			try (is) {
				source.load(is);
			}

			Map<String, Object> result = new HashMap<>();
			for (String fullKey : source.stringPropertyNames()) {
				String key = keyMapper.apply(fullKey);
				if (key == null) {
					continue;
				}
				Object value = source.get(fullKey);
				// Properties that are present but blank are skipped, so they never appear in info.
				if (value != null && value.toString().length() > 0) {
					result.put(key, value);
				}
			}
			return result;
		}
	}

	public static class Git extends CdsPropertyInfo {
		private static final String GIT_PROPERTIES_LOCATION = "/META-INF/cds-services-git.properties";

		/**
		 * The double-brace initializer fills an anonymous HashMap subclass once, at class
		 * initialization; its keys are the names info returns.
		 */
		private static Map<String, KeyInfo> gitKeyMap = new HashMap<String, KeyInfo>() {
			{
				put("commit.id", new KeyInfo("git.commit.id", Details.LOW));
				put("commit.time", new KeyInfo("git.commit.time", Details.HIGH));
			}
		};

		public Git() {
			super(GIT_PROPERTIES_LOCATION, gitKeyMap);
		}

		@Override
		public String name() {
			return "git";
		}
	}

	public static class Maven extends CdsPropertyInfo {
		private static final String BUILD_PROPERTIES_LOCATION = "/META-INF/cds-services-build-info.properties";

		private static Map<String, KeyInfo> mavenKeyMap = new HashMap<String, KeyInfo>() {
			{
				put("version", new KeyInfo("build.version", Details.LOW));
				put("artifact", new KeyInfo("build.artifact", Details.MEDIUM));
				put("group", new KeyInfo("build.group", Details.MEDIUM));
				put("name", new KeyInfo("build.name", Details.MEDIUM));
				put("time", new KeyInfo("build.time", Details.HIGH));
				put("java.source", new KeyInfo("build.java.source", Details.HIGH));
				put("java.target", new KeyInfo("build.java.target", Details.HIGH));
			}
		};

		public Maven() {
			super(BUILD_PROPERTIES_LOCATION, mavenKeyMap);
		}

		@Override
		public String name() {
			return "maven";
		}
	}

	/**
	 * Each logged line has the form name.key: value, for example git.commit.id followed by the
	 * commit id read from the resource.
	 */
	public static void log() {
		Git gitInfo = new Git();
		gitInfo.info(Details.LOW).entrySet().stream().forEach(m -> logger.info(gitInfo.name() + "." + m.getKey() + ": " + m.getValue()));

		Maven mavenInfo = new Maven();
		mavenInfo.info(Details.LOW).entrySet().stream().forEach(m -> logger.info(mavenInfo.name() + "." + m.getKey() + ": " + m.getValue()));
	}

}
