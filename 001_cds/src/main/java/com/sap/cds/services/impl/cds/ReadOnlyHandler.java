/*
 * Removes the values of read-only elements from create, update and upsert data without raising an
 * error. cleanReadOnlyFields walks the target entity and its nested data, collects per entity the
 * names of the elements that isReadOnly reports for the current event, and then deletes those keys
 * from each of that entity's row maps.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@ServiceName(
  value = "*",
  type = ApplicationService.class
)
public class ReadOnlyHandler implements EventHandler {

	@Before(event = { CqnService.EVENT_CREATE, CqnService.EVENT_UPDATE, CqnService.EVENT_UPSERT })
	@HandlerOrder(OrderConstants.Before.FILTER_FIELDS)
	public void cleanReadOnlyFields(EventContext context) {
		// The event is read once outside the visitor because the read-only decision differs
		// between CREATE, UPDATE and UPSERT.
		String event = context.getEvent();
		List<Map<String, Object>> entries = CdsServiceUtils.getEntities(context);
		CdsModelUtils.visitDeep(context.getTarget(), entries, (entity, data, parent) -> {

			final Set<String> readOnlyElementNames = entity.elements()
				.filter(element -> isReadOnly(element, event))
				.map(e -> e.getName())
				.collect(Collectors.toSet());
			// Entities without read-only elements skip the loop over their rows.
			if (readOnlyElementNames.isEmpty()) {
				return;
			}
			for (final Map<String, Object> map : data) {
				for (final String e : readOnlyElementNames) {
					map.remove(e);
				}
			}
		});
	}

	/**
	 * Rules are checked in order. An on-update value always counts as read-only, and an on-insert
	 * value counts except on UPSERT. Then come the read-only and field-control annotations,
	 * Core.Computed on a non-key element without on-insert or on-update values, and Core.Immutable
	 * only on UPDATE; a virtual element is read-only as a last case. So a computed key is kept,
	 * and an immutable element is dropped on UPDATE but kept on CREATE. A null element returns
	 * false.
	 */
	public boolean isReadOnly(CdsElement element, String event) {
		if (element == null) {
			return false;
		}
		boolean onUpdate = CdsAnnotations.ON_UPDATE.getOrDefault(element) != null;
		boolean onInsert = CdsAnnotations.ON_INSERT.getOrDefault(element) != null;
		// elements with an on-insert value are kept in UPSERT data
		if (onUpdate || (onInsert && !CqnService.EVENT_UPSERT.equals(event))) {
			return true;
		}
		// The boolean casts require getOrDefault to yield a Boolean default for these annotations
		// when they are absent.
		boolean readOnly = (boolean) CdsAnnotations.READONLY.getOrDefault(element);
		boolean fieldControlReadOnly = (boolean) CdsAnnotations.FIELD_CONTROL_READONLY.getOrDefault(element);
		@SuppressWarnings("unchecked")
		Map<Object, Object> commonFieldControl = (Map<Object, Object>) CdsAnnotations.COMMON_FIELDCONTROL.getOrDefault(element);
		if (readOnly
			|| fieldControlReadOnly
			|| (commonFieldControl != null && "ReadOnly".equals(commonFieldControl.get("#")))) {
			return true;
		}
		boolean coreComputed = (boolean) CdsAnnotations.CORE_COMPUTED.getOrDefault(element);
		// computed non-key elements without on-insert or on-update values are read-only
		if (coreComputed && !onUpdate && !onInsert && !element.isKey()) {
			return true;
		}
		boolean coreImmutable = (boolean) CdsAnnotations.CORE_IMMUTABLE.getOrDefault(element);
		// immutable elements are read-only on update
		if (coreImmutable && CqnService.EVENT_UPDATE.equals(event)) {
			return true;
		}
		return element.isVirtual();
	}

}
