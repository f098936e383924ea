/*
 * Validates enum-typed element values in created, updated or upserted data, including nested
 * entities visited by CdsModelUtils.visitDeep. It throws INVALID_ENUM when a value is not one that
 * the element's enum type declares.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEnumType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Checks that values of enum elements are among the declared enum values.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class EnumAssertionHandler implements EventHandler {

	@Before(event = { "CREATE", "UPDATE", "UPSERT" })
	@HandlerOrder(OrderConstants.Before.VALIDATE_FIELDS)
	public void runCheck(EventContext context) {
		// The visitor receives each entity with its rows, and each enum element of that entity is
		// checked against every row.
		CdsModelUtils.visitDeep(context.getTarget(), CdsServiceUtils.getEntities(context), (entity, data, parent) -> {
			entity.elements().forEach(element -> {
				if (!element.getType().isEnum()) {
					return;
				}
				// Only an explicit false for the range-assertion annotation disables the check, so
				// a missing annotation keeps validation on.
				if (Boolean.FALSE.equals(CdsAnnotations.ASSERT_RANGE.getOrDefault(element))) {
					return;
				}
				for (Map<String, Object> elementMap : data) {
					Object elementValue = elementMap.get(element.getName());
					// Absent or null values are not checked, so only values actually supplied must
					// be declared enum values.
					if (elementValue != null) {
						ensureValidEnum(elementValue, element);
					}
				}
			});
		});
	}

	private void ensureValidEnum(Object elementValue, CdsElement element) {
		CdsEnumType<?> enumElement = element.getType().as(CdsEnumType.class);
		if (!enumElement.hasValue(elementValue)) {
			// The error lists the allowed values as "value (name)" joined by commas, for example
			// "1 (low), 2 (high)".
			String validEnumValues = enumElement.enumerals().values().stream()
					.map(e -> e.value() + " (" + e.name() + ")").collect(Collectors.joining(", "));
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_ENUM, elementValue, element.getName(),
					validEnumValues);
		}
	}

}
