package com.sap.cds.services.impl.cds;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.persistence.NullElementValidator;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Map;

/**
 * Refuses create, update and upsert data that leaves an element annotated with @mandatory (or
 * field control Mandatory) null or empty.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class MandatoryHandler extends NullElementValidator {

	@Override
	protected boolean check(CdsElement element) {
		Object commonFieldControl = CdsAnnotations.COMMON_FIELDCONTROL.getOrDefault(element);
		return Boolean.TRUE.equals(CdsAnnotations.MANDATORY.getOrDefault(element))
				|| (commonFieldControl instanceof Map && "Mandatory".equals(((Map<?, ?>) commonFieldControl).get("#")));
	}

	/**
	 * Strings holding only whitespace count as empty, and so as missing.
	 */
	@Override
	protected boolean isNull(Object value) {
		return value == null || (value instanceof String && ((String) value).trim().isEmpty());
	}

}
