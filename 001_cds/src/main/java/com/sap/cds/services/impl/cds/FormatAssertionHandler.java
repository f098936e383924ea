/*
 * Rejects create, update and upsert data whose string values do not fully match the regular
 * expression in the element's @assert.format annotation. runCheck uses CdsModelUtils.visitDeep to
 * walk the target entity and its nested data. It checks only elements of simple STRING type that
 * carry a String annotation value. Each non-null value is matched against a Pattern from
 * getPattern. Compiled patterns are held in a TenantAwareCache of regex-to-Pattern maps, so an
 * expression is compiled once and then reused across requests.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Registered handler that validates string elements with {@code @assert.format} annotation before
 * create, update and upsert operations.
 */
@ServiceName(
    value = "*",
    type = ApplicationService.class)
public class FormatAssertionHandler implements EventHandler {

  /**
   * Maps each regex string to its compiled Pattern. findOrCreate supplies the map for the current
   * context, and a ConcurrentHashMap tolerates puts from parallel requests.
   */
  private final TenantAwareCache<Map<String, Pattern>, CdsModel> patternCache;

  public FormatAssertionHandler(CdsRuntime runtime) {
    this.patternCache = TenantAwareCache.create(() -> new ConcurrentHashMap<>(), runtime);
  }

  @Before(event = {CqnService.EVENT_CREATE, CqnService.EVENT_UPDATE, CqnService.EVENT_UPSERT})
  @HandlerOrder(OrderConstants.Before.VALIDATE_FIELDS)
  public void runCheck(EventContext context) {
    // The lambda runs once per entity found in the possibly nested data, and data holds that
    // entity's list of row maps.
    CdsModelUtils.visitDeep(
        context.getTarget(),
        CdsServiceUtils.getEntities(context),
        (entity, data, parent) ->
            entity
                .elements()
                .forEach(
                    element -> { // filter out non-string elements
                      // An element that is not of simple STRING type is skipped even if it is
                      // annotated, so an Integer element with @assert.format is never checked.
                      if (!(element.getType() instanceof CdsSimpleType)
                          || element.getType().as(CdsSimpleType.class).getType() != CdsBaseType.STRING) {
                        return;
                      }

                      // check if there is a non-null @assert.format
                      Object regex = CdsAnnotations.ASSERT_FORMAT.getOrValue(element, null);
                      // An annotation value that is not a String is ignored rather than reported
                      // as invalid.
                      if (regex == null || !(regex instanceof String)) {
                        return;
                      }

                      // iterate over the data of the entity or projection referenced in the event
                      for (Map<String, Object> elementMap : data) {
                        Object elementValue = elementMap.get(element.getName()); // Value of the given element
                        // Absent and null values are not validated, so leaving out an annotated
                        // element never fails this check.
                        if (elementValue != null) {
                          Pattern pattern = getPattern((String) regex, element.getName(), entity.getQualifiedName());
                          ensureValidFormat(elementValue.toString(), pattern, element.getName());
                        }
                      }
                    }));
  }

  /**
   * Looks in the cache first and compiles only on a miss. A PatternSyntaxException becomes
   * INVALID_ANNOTATION naming the element and the qualified entity name. An invalid regex is never
   * stored, so it fails again on every request that carries a value for that element.
   */
  private Pattern getPattern(String regex, String elementName, String entityName) {
    Pattern pattern = patternCache.findOrCreate().get(regex);
    if (pattern == null) {
      try {
        pattern = Pattern.compile(regex);
      } catch (PatternSyntaxException e) {
        throw new ErrorStatusException(
            CdsErrorStatuses.INVALID_ANNOTATION, CdsAnnotations.ASSERT_FORMAT.toString(), elementName, entityName, e);
      }
      patternCache.findOrCreate().put(regex, pattern);
    }
    return pattern;
  }

  private void ensureValidFormat(String elementConvertedValue, Pattern pattern, String elementName) {
    final Matcher matcher = pattern.matcher(elementConvertedValue);
    // matches() requires the whole string to match. With regex [0-9]+ the value "12a" fails,
    // although a substring search would find "12".
    if (!matcher.matches()) {
      throw new ErrorStatusException(CdsErrorStatuses.INVALID_STRING_VALUE, elementConvertedValue, elementName);
    }
  }
}
