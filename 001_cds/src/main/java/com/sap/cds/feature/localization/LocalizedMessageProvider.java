package com.sap.cds.feature.localization;

import com.sap.cds.feature.localization.local.DefaultLocalizedMessageProvider;

import java.util.Locale;
import java.util.ServiceLoader;

/**
 * Resolves message keys into localized texts.
 */
public interface LocalizedMessageProvider {

	/**
	 * The first implementation registered through ServiceLoader, otherwise the
	 * {@link DefaultLocalizedMessageProvider}.
	 */
	LocalizedMessageProvider INSTANCE = ServiceLoader.load(LocalizedMessageProvider.class, LocalizedMessageProvider.class.getClassLoader())
			.findFirst().orElseGet(DefaultLocalizedMessageProvider::new);

	/**
	 * @param messageKey the key of the text; a key without text is the text itself
	 * @param args the arguments of the text's "{}" placeholders
	 * @param locale the locale, or {@code null} for the default texts
	 * @return the localized text
	 */
	String getMessage(String messageKey, Object[] args, Locale locale);
}
