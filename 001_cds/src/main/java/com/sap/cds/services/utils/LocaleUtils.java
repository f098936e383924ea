/*
 * Resolves the locale of a request from a sap-language query parameter, an x-sap-language header
 * or an Accept-Language header, taken in that order, and then cuts it down to its language unless
 * it is in a whitelist. The whitelist is a static set built when the class loads, from built-in
 * default locales when normalization defaults are enabled plus any configured language tags.
 * calculateLocaleWhiteList rebuilds that set from scratch, and getLocale reads it. Localized
 * entity names are built by prefixing.
 */
package com.sap.cds.services.utils;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to support Locale related topics
 */
public class LocaleUtils {

	private static final Logger logger = LoggerFactory.getLogger(LocaleUtils.class);
	private static final String LOCALIZED_PREFIX = "localized";

	/**
	 * A sap-language value of exactly this alias maps to the trc private-use locale instead of
	 * being read as a language code.
	 */
	private static final String SAPTRC_ALIAS = "1Q";
	private static final Locale SAPTRC_LOCALE = Locale.forLanguageTag("en-US-x-saptrc");

	private static final String SAPPSD_ALIAS = "2Q";
	private static final Locale SAPPSD_LOCALE = Locale.forLanguageTag("en-US-x-sappsd");

	/**
	 * Locales kept whole by getLocale; any other resolved locale loses its country and extensions,
	 * keeping just the language.
	 */
	private static final Set<Locale> localeWhiteList = new HashSet<>();

	static {
		calculateLocaleWhiteList();
	}

	static void calculateLocaleWhiteList() {

		// Clearing first keeps entries from an earlier configuration from surviving a rebuild.
		localeWhiteList.clear();

		CdsProperties.Locales.Normalization config = Properties.getCds().getLocales().getNormalization();
		if (config.isDefaults()) {
			// The two private-use locales are listed here, so with defaults enabled they keep
			// their private-use part instead of shrinking to plain "en".
			List<Locale> defaultWhiteList = Arrays.asList(Locale.forLanguageTag("zh-CN"), //
					Locale.forLanguageTag("zh-HK"), //
					Locale.forLanguageTag("zh-TW"), //
					Locale.forLanguageTag("en-GB"), //
					Locale.forLanguageTag("fr-CA"), //
					Locale.forLanguageTag("pt-PT"), //
					Locale.forLanguageTag("es-CO"), //
					Locale.forLanguageTag("es-MX"), //
					SAPTRC_LOCALE, //
					SAPPSD_LOCALE //
			);
			localeWhiteList.addAll(defaultWhiteList);
		}
		// Configured tags are added on top of the defaults, or alone when defaults are off;
		// duplicates collapse in the set.
		config.getWhiteList().stream().map(t -> Locale.forLanguageTag(t)).forEach(localeWhiteList::add);
	}

	/**
	 * Get Locale from the following information (in order of precedence): 1)
	 * sap-language=qualifier (cds runtime specific language qualifier) 2)
	 * sap-language=ISO8601 3) x-sap-language header (ISO 8601) 4) Accept-Language
	 * header (RFC 7231)
	 * 
	 * @param sapLanguageQueryParam
	 * @param xSapLanguageHeader
	 * @param acceptLanguageHeader
	 * @return Locale if given
	 */
	public static Locale getLocale(String sapLanguageQueryParam, String xSapLanguageHeader,
			String acceptLanguageHeader) {

		Locale locale = null;

		if (!StringUtils.isEmpty(sapLanguageQueryParam)) {
			if (sapLanguageQueryParam.equals(SAPTRC_ALIAS))
				locale = SAPTRC_LOCALE;
			else if (sapLanguageQueryParam.equals(SAPPSD_ALIAS))
				locale = SAPPSD_LOCALE;
			else
				locale = new Locale(sapLanguageQueryParam);
		} else if (!StringUtils.isEmpty(xSapLanguageHeader)) {
			locale = Locale.forLanguageTag(xSapLanguageHeader);
		} else if (!StringUtils.isEmpty(acceptLanguageHeader)) {
			try {
				// LanguageRange.parse orders the ranges by descending weight, so the first is the
				// preferred one: "fr;q=0.5, de-DE" yields de-DE.
				locale = Locale.LanguageRange.parse(acceptLanguageHeader).stream() //
						.map(range -> Locale.forLanguageTag(range.getRange())) //
						.findFirst().orElse(null);
			} catch (IllegalArgumentException e) {
				// A malformed header is only logged, and the locale stays null.
				logger.debug("Omitting invalid accept header '{}': {} ", acceptLanguageHeader, e.getMessage());
			}
		}

		// For example, de-DE is not a default entry and becomes de, while en-GB is kept when
		// defaults are on; a null locale stays null.
		if (locale != null && !localeWhiteList.contains(locale)) {
			// Remove country code
			locale = new Locale(locale.getLanguage());
		}

		return locale;

	}

	/**
	 * For example, "my.Books" becomes "localized.my.Books".
	 */
	public static String getLocalizedEntityName(String entity) {
		return LOCALIZED_PREFIX + "." + entity;
	}

}
