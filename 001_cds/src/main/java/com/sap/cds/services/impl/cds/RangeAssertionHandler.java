/*
 * Rejects create, update and upsert data whose values lie outside the two-element range given in
 * an element's @assert.range annotation. runCheck visits the target entity and its nested data
 * through CdsModelUtils.visitDeep. For each element with a two-entry annotation list and a
 * numeric, date or time base type, getConvertedRange parses both bounds into Comparables of that
 * type. ensureValidRange then compares every non-null data value with those bounds.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CqnService;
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
import com.sap.cds.util.CdsTypeUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Registered handler that validates elements with {@code @assert.range} annotation before
 * create, update and upsert operations.
 */
@ServiceName(
    value = "*",
    type = ApplicationService.class)
public class RangeAssertionHandler implements EventHandler {

  @Before(event = {CqnService.EVENT_CREATE, CqnService.EVENT_UPDATE, CqnService.EVENT_UPSERT})
  @HandlerOrder(OrderConstants.Before.VALIDATE_FIELDS)
  public void runCheck(EventContext context) {
    CdsModelUtils.visitDeep(
        context.getTarget(),
        CdsServiceUtils.getEntities(context),
        (entity, data, parent) ->
            entity
                .elements()
                .forEach(
                    element -> {
                      // Returns the annotation as a list or as a single value, or null when the
                      // element is not annotated.
                      Object rangeValues = CdsAnnotations.ASSERT_RANGE.getListOrValue(element, null);

                      if (rangeValues == null) { // there is no annotation
                        return;
                      }

                      if (!(rangeValues instanceof List)) { // the element is not a list
                        return;
                      }

                      // A list of any other length, such as [1, 2, 3] or [5], is skipped without
                      // an error.
                      if (((List<?>) rangeValues).size() != 2) { // the list contains not exactly two elements (range)
                        return;
                      }

                      // The type check comes before parsing, so elements of string or boolean type
                      // never reach CdsTypeUtils.parse.
                      if (!isAllowedType(element.getType())) { // the element type is not applicable
                        return;
                      }

                      // Bounds are parsed once per element, before the data loop, so an unparsable
                      // bound fails the request even when no row carries a value for the element.
                      List<Comparable<Object>> rangeConvertedValues =
                          getConvertedRange((List<Object>) rangeValues, element, entity.getName());
                      // iterate over the data of the entity or projection referenced in the event
                      for (Map<String, Object> elementMap : data) {
                        Object elementValue = elementMap.get(element.getName()); // Value of the given element
                        if (elementValue != null) {
                          // The value is cast without checking, so compareTo expects it to have
                          // the same Java type as the parsed bounds.
                          ensureValidRange((Comparable<Object>) elementValue, rangeConvertedValues);
                        }
                      }
                    }));
  }

  /**
   * Both bounds are inclusive: with range [1, 10], the values 1 and 10 pass, while 0 and 11 raise
   * VALUE_OUT_OF_RANGE. If the first bound is greater than the second, every value fails.
   */
  private void ensureValidRange(Comparable<Object> elementValue, List<Comparable<Object>> rangeValues) {
    Comparable<Object> minValue = rangeValues.get(0);
    Comparable<Object> maxValue = rangeValues.get(1);

    if (elementValue.compareTo(maxValue) > 0
        || elementValue.compareTo(minValue) < 0) {
      throw new ErrorStatusException(CdsErrorStatuses.VALUE_OUT_OF_RANGE, elementValue, minValue, maxValue);
    }
  }

  /**
   * Each bound is turned into a string and parsed according to the element's base type, so
   * annotation values in any form end up in the element's own Java type. A CdsDataException
   * becomes INVALID_ANNOTATION, naming the element and the unqualified entity name.
   */
  private List<Comparable<Object>> getConvertedRange(List<Object> rangeValues, CdsElement element, String entityName) {
    try {
      return rangeValues.stream()
          .map(
              oValue ->
                  (Comparable<Object>)
                      CdsTypeUtils.parse(
                          element.getType().as(CdsSimpleType.class).getType(), oValue.toString()))
          .collect(Collectors.toList());
    } catch (CdsDataException e) {
      throw new ErrorStatusException(
          CdsErrorStatuses.INVALID_ANNOTATION, CdsAnnotations.ASSERT_RANGE.toString(), element.getName(), entityName, e);
    }
  }

  /**
   * Only simple types whose values have a natural order are allowed, so STRING, BOOLEAN and
   * structured types are excluded.
   */
  private boolean isAllowedType(CdsType elementType) {
    if (!(elementType instanceof CdsSimpleType)) {
      return false;
    }

    switch (elementType.as(CdsSimpleType.class).getType()) {
      case INTEGER:
      case INTEGER64:
      case DECIMAL:
      case DECIMAL_FLOAT:
      case DOUBLE:
      case DATE:
      case TIME:
      case DATETIME:
      case TIMESTAMP:
        return true;

      default:
        return false;
    }
  }
}
