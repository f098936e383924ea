/*
 * Resolves an entity's table name, switching to a locale-specific view only when the session
 * locale is supported, the entity may be localized and its localized view exists in the model;
 * otherwise the entity's own SQL mapping is used.
 */
package com.sap.cds.impl.jdbc;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.Locale;

public class GenericTableNameResolver implements TableNameResolver {

	private static final String DEFAULT_SUPPORTED_LOCALES = "de,fr";

	@Override
	public String tableName(Context context, CdsEntity entity) {
		Locale locale = context.getSessionContext().getLocale();
		if (validLocale(locale) && LocaleUtils.couldBeLocalized(entity)) {
			String localizedViewName = LocaleUtils.getLocalizedEntityName(entity.getQualifiedName());
			if (context.getCdsModel().findEntity(localizedViewName).isPresent()) {
				String localeSpecifcViewName = LocaleUtils.getLocalizedEntityName(entity.getQualifiedName(), locale);
				return SqlMapping.plainTableName(localeSpecifcViewName);
			}
		}
		return new SqlMapping(entity).tableName();
	}

	private boolean validLocale(Locale locale) {
		if (locale == null) {
			return false;
		}
		// The supported_locales system property is read on each call, defaulting to de,fr; entries
		// are compared untrimmed, so a value of "de, fr" matches only de.
		String supportedLocales = System.getProperty("supported_locales", DEFAULT_SUPPORTED_LOCALES);
		return Arrays.asList(supportedLocales.split(",")).contains(locale.getLanguage());
	}

}
