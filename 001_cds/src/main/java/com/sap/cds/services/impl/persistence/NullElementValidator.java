/*
 * Rejects CREATE, UPDATE and UPSERT payloads missing values for required elements; subclasses
 * decide through check which elements are required and through isNull what counts as missing.
 * runCheck walks the resolved payload deep. For each entity it takes the map from
 * reduceAssociationElements, whose values may be null, and drops entries where either side is a
 * key of the parent association. It keeps entries whose key passes checkNull and throws
 * VALUE_REQUIRED at the first failing row.
 */
package com.sap.cds.services.impl.persistence;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Handler checking for values that have not been provided where mandatory
 */
public abstract class NullElementValidator implements EventHandler {

  @Before(event = {"CREATE", "UPDATE", "UPSERT"})
  @HandlerOrder(OrderConstants.Before.VALIDATE_FIELDS)
  public void runCheck(EventContext context) {
    // Only UPDATE is partial; CREATE and UPSERT must supply every checked element.
    boolean isPartialUpdate = "UPDATE".equals(context.getEvent());
    CdsModelUtils.visitDeep(
        context.getTarget(),
        CdsServiceUtils.getEntitiesResolved(context),
        (entity, data, parent) -> {
          List<CdsElement> keyElements = CdsModelUtils.getAssociationKeys(parent);
          Map<CdsElement, CdsElement> reducedElements =
              CdsModelUtils.reduceAssociationElements(entity);
          List<Map.Entry<CdsElement, CdsElement>> notNullElements =
              reducedElements.entrySet().stream()
                  .filter(
                      entry ->
                          !keyElements.contains(entry.getKey())
                              && !keyElements.contains(entry.getValue()))
                  .filter(entry -> checkNull(entry.getKey()))
                  .collect(Collectors.toList());

          if (notNullElements.isEmpty()) {
            return;
          }

          for (Map<String, Object> map : data) {
            for (Map.Entry<CdsElement, CdsElement> entry : notNullElements) {
              // A row passes if, on UPDATE, neither element name is in the map, or the key's value
              // is not null, or the paired element exists with a non-null value. Example: UPDATE
              // with {} passes, while CREATE with {} or UPDATE with title mapped to null and no
              // pair fails.
              if (isPartialUpdate
                          && !map.containsKey(entry.getKey().getName())
                          && (entry.getValue() == null
                              || !map.containsKey(entry.getValue().getName()))
                      || (!isNull(map.get(entry.getKey().getName()))
                          || (!isNull(entry.getValue())
                              && !isNull(map.get(entry.getValue().getName()))))) {
                continue;
              }

              // The message names the element, and its paired element after "' / '" when one
              // exists, together with the entity name.
              throw new ErrorStatusException(
                  CdsErrorStatuses.VALUE_REQUIRED,
                  entry.getKey().getName()
                      + (entry.getValue() != null ? "' / '" + entry.getValue().getName() : ""),
                  entity.getName());
            }
          }
        });
  }

  /**
   * Implementing handlers need to define this method.
   */
  protected abstract boolean check(CdsElement element);

  protected abstract boolean isNull(Object value);

  /**
   * Returns false for a null element, a simple type with a default value, or an association whose
   * name ends in "_drafts"; only the remaining elements reach check.
   */
  public boolean checkNull(CdsElement element) {
    if (element == null) {
      return false;
    }
    if (element.getType().isSimple()
        && element.getType().as(CdsSimpleType.class).defaultValue().isPresent()) {
      return false;
    }

    if (element.getType().isAssociation() && element.getName().endsWith("_drafts")) {
      return false;
    }

    return check(element);
  }
}
