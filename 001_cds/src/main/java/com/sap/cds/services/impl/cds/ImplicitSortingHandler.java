/*
 * Adds implicit sort criteria to READ statements so that rows come back in a stable order.
 * implicitSorting copies the query through OrderByModifier, which extends the ORDER BY of the main
 * query and of every expand. extendOrderBy appends, in this order, the entries of the
 * DEFAULT_ORDER annotation, the ORDER BY of the entity's defining query, and the entity's simple
 * key elements, and it skips any name that is already sorted on. A level whose select list
 * contains a function call gets no added sorting.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.TargetAwareCqnModifier;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.List;
import java.util.Map;

@ServiceName(
    value = "*",
    type = ApplicationService.class)
public class ImplicitSortingHandler implements EventHandler {

  @Before
  @HandlerOrder(OrderConstants.Before.FILTER_FIELDS)
  public void implicitSorting(CdsReadEventContext context) {
    CqnSelect select = context.getCqn();

    // Only statements that select from an entity reference and have no GROUP BY are extended;
    // every other query passes through untouched.
    if (select.from().isRef() && select.groupBy().isEmpty()) {
      // The statement is copied, not changed in place, and the copy then replaces the context's
      // CQN.
      CqnSelect copy = CQL.copy(select, new OrderByModifier(context.getTarget()));
      context.setCqn(copy);
    }
  }

  public static class OrderByModifier extends TargetAwareCqnModifier {

    /**
     * Written by items() for the main select list and read by orderBy(), so it reflects the select
     * list only if items() has already run on this modifier.
     */
    private boolean mainItemsContainFunctions = false;

    public OrderByModifier(CdsEntity target) {
      super(target);
    }

    /**
     * Gives each other target its own modifier instance with its own function flag.
     */
    @Override
    protected TargetAwareCqnModifier create(CdsEntity target) {
      return new OrderByModifier(target);
    }

    @Override
    public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
      this.mainItemsContainFunctions = containsFunctions(items);
      return super.items(items);
    }

    @Override
    public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
      // When the main select list holds a function call, the explicit ORDER BY is passed on
      // unchanged.
      if (!mainItemsContainFunctions) {
        CdsEntity target = getTarget();
        extendOrderBy(target, orderBy);
      }
      return super.orderBy(orderBy);
    }

    @Override
    public CqnSelectListItem expand(
        StructuredTypeRef ref, List<CqnSelectListItem> items, List<CqnSortSpecification> orderBy, CqnLimit limit) {
      CdsEntity refTarget = getRefTarget(ref);
      // getRefTarget may return null for an expand it cannot resolve, and the expand's ORDER BY
      // then stays as given.
      if (refTarget != null && !containsFunctions(items)) {
        extendOrderBy(refTarget, orderBy);
      }

      return super.expand(ref, items, orderBy, limit);
    }

    /**
     * Mutates the given list in place, and the order of the three steps sets sort priority. For an
     * entity with key ID and a default order on name, an empty ORDER BY becomes name, ID, so keys
     * only act as final tie-breakers.
     */
    private void extendOrderBy(CdsEntity target, List<CqnSortSpecification> orderBy) {
      // if a default order annotation is present: add elements as defined in the annotation
      Object defaultOrder = CdsAnnotations.DEFAULT_ORDER.getOrDefault(target);
      if (defaultOrder != null) {
        // The annotation may hold a single entry or a list of entries, and each entry is handled
        // the same way.
        if (defaultOrder instanceof List) {
          ((List<?>) defaultOrder).forEach(o -> handleDefaultOrderBy(o, orderBy));
        } else {
          handleDefaultOrderBy(defaultOrder, orderBy);
        }
      }

      // add the ORDER BY items of the view, unless already on the ORDER BY clause
      target
          .query()
          .ifPresent(
              view ->
                  view.orderBy().stream()
                      .filter(o -> !contains(o.item().displayName(), orderBy))
                      .map(o -> ExpressionVisitor.copy(o, new CqnModifier() {}))
                      .forEach(orderBy::add));

      // if element is already on the ORDER BY clause, skip
      target
          .keyElements()

          // excludes keys that represent association elements
          .filter(e -> e.getType().isSimple())
          .filter(e -> !contains(e.getName(), orderBy))
          .map(e -> CQL.get(e.getName()))
          .map(e -> SortSpecBuilder.by(e).build())

          // stream of CqnSortSpecification
          .forEach(orderBy::add);
    }

    /**
     * Accepts two map shapes: {by: {=: name}} with optional desc or asc flags, and the short form
     * {=: name}. desc wins when both flags are true, and without a flag no direction is set.
     * Non-map values and entries without a String name are ignored.
     */
    private void handleDefaultOrderBy(Object value, List<CqnSortSpecification> orderBy) {
      if (value instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) value;
        Object by = map.get("by");
        Object element = map.get("=");

        // Once "by" is a map, the short "=" key is never consulted, even when the inner name is
        // missing or already sorted on.
        if (by instanceof Map) {
          Object innerElement = ((Map) by).get("=");
          if (innerElement instanceof String && !contains((String) innerElement, orderBy)) {
            // Create the initial SortSpecification with the element reference
            SortSpecBuilder builder = SortSpecBuilder.by(CQL.get((String) innerElement));

            Object desc = map.get("desc");
            Object asc = map.get("asc");
            // Determine sort order and add to the builder
            if (Boolean.TRUE.equals(desc)) {
              builder = builder.desc();
            } else if (Boolean.TRUE.equals(asc)) {
              // Explicitly set ascending order if specified
              builder = builder.asc();
            }
            orderBy.add(builder.build());
          }

        } else if (element instanceof String && !contains((String) element, orderBy)) {
          orderBy.add(SortSpecBuilder.by(CQL.get((String) element)).build());
        }
      }
    }

    private boolean contains(String element, List<CqnSortSpecification> orderBy) {
      // Matches by display name only, so an existing descending sort on an element also blocks
      // adding it again in ascending order.
      return orderBy.stream().anyMatch(c -> c.item().displayName().equals(element));
    }

    private boolean containsFunctions(List<CqnSelectListItem> items) {
      // Only value items whose expression is a function count; nested expand lists are checked
      // separately by expand().
      return items.stream().anyMatch(item -> item.isValue() && item.asValue().value().isFunction());
    }
  }
}
