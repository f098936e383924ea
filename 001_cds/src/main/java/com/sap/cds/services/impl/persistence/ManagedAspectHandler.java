/*
 * Fills managed fields before CREATE, UPDATE and UPSERT on any persistence service. visitDeep
 * walks the target entity and the nested entities of the payload. For each entity,
 * findHandledElements collects the elements whose on-insert annotation (CREATE) or on-update
 * annotation (UPDATE, UPSERT) asks for the current time or user. Each data row missing those keys
 * then receives the values.
 */
package com.sap.cds.services.impl.persistence;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Handler to manage elements annotated with @cds.on.insert and @cds.on.update with $now, now, $user
 * and user. It only uses "=" or "#" for that. Does not use the default value from DB schema
 * definitions ("default").
 */
@ServiceName(
    value = "*",
    type = PersistenceService.class)
public class ManagedAspectHandler implements EventHandler {

  @Before(event = {"CREATE", "UPDATE", "UPSERT"})
  @HandlerOrder(OrderConstants.Before.CALCULATE_FIELDS)
  public void calculateManagedFields(EventContext context) {
    String event = context.getEvent();
    List<Map<String, Object>> entries = CdsServiceUtils.getEntities(context);
    // Computed once per event, so every row and nested entity gets the same instant.
    Instant now = Instant.now();
    // A null user name is written as "anonymous".
    String user =
        context.getUserInfo().getName() == null
            ? "anonymous"
            : context.getUserInfo().getName();

    CdsModelUtils.visitDeep(
        context.getTarget(),
        entries,
        (entity, data, parent) -> {
          HashSet<String> userElements = new HashSet<>();
          HashSet<String> nowElements = new HashSet<>();
          findHandledElements(entity.elements(), event, userElements, nowElements);
          // Entities without managed elements are skipped before their rows are touched.
          if (userElements.isEmpty() && nowElements.isEmpty()) {
            return;
          }

          for (Map<String, Object> map : data) {
            for (String elementName : userElements) {
              // containsKey rather than a null test: a key sent explicitly as null stays null and
              // is not overwritten.
              if (!map.containsKey(elementName)) {
                map.put(elementName, user);
              }
            }
            for (String elementName : nowElements) {
              if (!map.containsKey(elementName)) {
                map.put(elementName, now);
              }
            }
          }
        });
  }

  private void findHandledElements(
      Stream<CdsElement> elements,
      String event,
      HashSet<String> userElements,
      HashSet<String> nowElements) {

    elements.forEach(
        element -> {
          Object annotationValue = null;

          // Any other event leaves the value null, and the instanceof check below then ignores the
          // element.
          if ("CREATE".equals(event)) {
            annotationValue = CdsAnnotations.ON_INSERT.getOrDefault(element);
          } else if ("UPDATE".equals(event)
              || "UPSERT".equals(event)) {
            annotationValue = CdsAnnotations.ON_UPDATE.getOrDefault(element);
          }

          if (!(annotationValue instanceof Map)) {
            return;
          }

          // Both the "=" form ($now, $user) and the "#" form (now, user) are checked. An element
          // matching either form is added, and the set keeps it once.
          Object equalsValue = ((Map) annotationValue).get("=");
          if ("$now".equals(equalsValue)) {
            nowElements.add(element.getName());
          }
          if ("$user".equals(equalsValue)) {
            userElements.add(element.getName());
          }

          equalsValue = ((Map) annotationValue).get("#");
          if ("now".equals(equalsValue)) {
            nowElements.add(element.getName());
          }
          if ("user".equals(equalsValue)) {
            userElements.add(element.getName());
          }
        });
  }
}
