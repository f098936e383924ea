package com.sap.cds.impl.localized;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;

import java.util.Locale;
import java.util.Optional;

public class LocaleUtils {

	/**
	 * The localized prefix string to identify the localized entities.
	 */
	private static final String LOCALIZED_PREFIX = "localized";

	/**
	 * Private constructor to prevent instantiation.
	 */
	private LocaleUtils() {
	}

	/**
	 * Yields localized.<entity> with no language segment, e.g. Books becomes localized.Books.
	 */
	public static String getLocalizedEntityName(String entity) {
		return LOCALIZED_PREFIX + "." + entity;
	}

	/**
	 * Creates a qualified name of the form {@code localized.<language>.<entity>}.
	 * 
	 * @param entity the base entity name
	 * @param locale the requested locale
	 * @return the qualified name, e.g., localized.de.Books
	 */
	public static String getLocalizedEntityName(String entity, Locale locale) {
		return LOCALIZED_PREFIX + "." + locale.getLanguage() + "." + entity;
	}

	/**
	 * Builds language[_COUNTRY][_extension], e.g. de-DE-x-foo gives de_DE_foo. A null locale gives
	 * null.
	 */
	public static String getLocaleString(Locale locale) {
		if (locale != null) {
			String localeStr = locale.getLanguage();

			String country = locale.getCountry();
			if (!country.isEmpty()) {
				localeStr += "_" + country;
			}

			// Requesting locale extension via 'x' for accessing special variants
			String extension = locale.getExtension(Locale.PRIVATE_USE_EXTENSION);
			if (extension != null && !extension.isEmpty()) {
				localeStr += "_" + extension;
			}
			return localeStr;
		}
		return null;
	}

	public static boolean couldBeLocalized(CdsEntity entity) {
		Optional<CdsAnnotation<Boolean>> isLocalized = entity.findAnnotation("cds.localized");
		// An entity without a cds.localized annotation counts as possibly localized; only an
		// explicit false excludes it.
		return isLocalized.isPresent() ? isLocalized.get().getValue() : true;
	}

}
