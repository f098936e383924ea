/*
 * Holds configuration values with their defaults: a handler package, the JNDI name of a
 * datasource, a profiles string and a nested messages section listing i18n basenames. Setters
 * store whatever they receive without checks.
 */
package com.sap.cds.feature.config.pojo;

import java.util.Arrays;
import java.util.List;

/**
 * POJO representation of the properties.
 *
 */
public class PlainProperties {
	/**
	 * No default, so this stays null until set.
	 */
	private String handlerPackage;
	private String datasourceJndi = "java:comp/env/jdbc/java-hdi-container";
	private String profiles  = "default";
	private Messages messages = new Messages();

	public String getHandlerPackage() {
		return handlerPackage;
	}

	public void setHandlerPackage(String handlerPackage) {
		this.handlerPackage = handlerPackage;
	}

	public String getDatasourceJndi() {
		return datasourceJndi;
	}

	public void setDatasourceJndi(String datasourceJndi) {
		this.datasourceJndi = datasourceJndi;
	}

	public String getProfiles() {
		return profiles;
	}

	public void setProfiles(String profiles) {
		this.profiles = profiles;
	}

	public Messages getMessages() {
		return messages;
	}

	public void setMessages(Messages messages) {
		this.messages = messages;
	}

	/**
	 * Message subsection.
	 *
	 */
	public static class Messages {
		/**
		 * Arrays.asList gives a fixed-size list, so add or remove on this default throws
		 * UnsupportedOperationException until setBasenames replaces it.
		 */
		private List<String> basenames = Arrays.asList("_i18n.i18n", "i18n.i18n", "assets.i18n");

		public List<String> getBasenames() {
			return basenames;
		}

		public void setBasenames(List<String> baseNames) {
			// Stores the caller's list itself, so later changes to that list show through here.
			this.basenames = baseNames;
		}
	}
}
