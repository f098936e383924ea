/*
 * Maps an entity to its HANA table name, switching to the localized variant entity when a locale
 * is set and the model contains one.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.reflect.CdsEntity;

public class HanaTableNameResolver implements TableNameResolver {

	@Override
	public String tableName(Context context, CdsEntity entity) {
		// Entities annotated cds.localized false are skipped, and unannotated ones are tried.
		if (context.getSessionContext().getLocale() != null && LocaleUtils.couldBeLocalized(entity)) {
			// check if there is an entry in the localized aspect
			String localized = LocaleUtils.getLocalizedEntityName(entity.getQualifiedName());
			// For my.Books this looks up localized.my.Books and keeps the original entity if none
			// is found.
			entity = context.getCdsModel().findEntity(localized).orElse(entity);
		}
		return new SqlMapping(entity).tableName();
	}

}
