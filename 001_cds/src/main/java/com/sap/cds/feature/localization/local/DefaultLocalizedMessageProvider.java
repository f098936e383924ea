package com.sap.cds.feature.localization.local;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.PlainProperties;
import com.sap.cds.feature.localization.LocalizedMessageProvider;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.helpers.MessageFormatter;

/**
 * Looks the key up in the properties bundles named by the "plain.messages.basenames"
 * configuration, in their order; the first bundle with the key gives the text. Texts are formatted
 * SLF4J style.
 */
public class DefaultLocalizedMessageProvider implements LocalizedMessageProvider {

	private static final ResourceBundle.Control control = ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	@Override
	public String getMessage(String messageKey, Object[] args, Locale locale) {
		String text = messageKey;
		if (messageKey != null) {
			for (String basename : Properties.getProvider().bindPropertyClass("plain", PlainProperties.class).getMessages().getBasenames()) {
				try {
					ResourceBundle bundle = ResourceBundle.getBundle(basename, locale == null ? Locale.ROOT : locale,
							LocalizedMessageProvider.class.getClassLoader(), control);
					if (bundle.containsKey(messageKey)) {
						text = bundle.getString(messageKey);
						break;
					}
				} catch (MissingResourceException e) {
					// no bundle of this name
				}
			}
		}
		return MessageFormatter.arrayFormat(text, args).getMessage();
	}
}
