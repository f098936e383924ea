/*
 * Rewrites statements so that singleton entities can be addressed without key values.
 * handleSingletons chooses a ModificationMode from the statement kind and copies the CQN through
 * SingletonModifier. For each path segment that points to a singleton with missing keys, the
 * modifier runs a SELECT for its keys on the service and then either filters the segment on them
 * or records them for an upsert. Afterwards a SELECT on a singleton target gets a limit of one,
 * and recorded upsert keys are merged into the single entry.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.PathAwareCqnModifier;
import com.sap.cds.services.impl.utils.TargetAwareCqnModifier;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.List;
import java.util.Map;

@ServiceName(
    value = "*",
    type = ApplicationService.class)
public class SingletonHandler implements EventHandler {

  @Before(
      event = {
        CqnService.EVENT_READ,
        CqnService.EVENT_CREATE,
        CqnService.EVENT_UPDATE,
        CqnService.EVENT_UPSERT,
        CqnService.EVENT_DELETE
      })
  @HandlerOrder(OrderConstants.Before.FILTER_FIELDS)
  public void handleSingletons(EventContext context) {
    // The statement is read under the generic "cqn" key because this handler serves five event
    // types whose contexts differ.
    CqnStatement cqn = (CqnStatement) context.get("cqn");

    // UPDATE and DELETE resolve every segment, SELECT and INSERT skip the last one, and UPSERT
    // moves the last segment's keys into the entry.
    ModificationMode mode = ModificationMode.ALL;
    if (cqn.isSelect() || cqn.isInsert()) {
      // only consider singletons in intermediate segments of any reference
      mode = ModificationMode.IGNORE_LAST;
    } else if (cqn.isUpsert()) {
      // move key-value pairs of the last segment into the entries
      mode = ModificationMode.MOVE_LAST;
    }

    SingletonModifier modifier =
        new SingletonModifier(
            CqnAnalyzer.create(context.getModel()),
            (CdsService) context.getService(),
            context.getTarget(),
            mode);
    CqnStatement copy = CQL.copy(cqn, modifier);

    // Set an artificial limit if:
    // 1. The statement is a SELECT.
    // 2. The SELECT does not already include a LIMIT.
    // 3. The target entity is marked as singleton.
    if (copy.isSelect() && !copy.asSelect().limit().isPresent() && isSingleton(context.getTarget())) {
      ((Select<?>) copy).limit(1l);
    }

    // if an upsert has a last segment that is a singleton and not complete,
    // its keys were resolved and we have to add them to the single entry
    if (copy.isUpsert() && modifier.getKeysToMove() != null) {
      List<Map<String, Object>> entries = copy.asUpsert().entries();
      // The resolved keys fit only one row, so zero or two entries raise
      // MULTIPLE_SINGLETON_ENTRIES.
      if (entries.size() != 1) {
        throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_SINGLETON_ENTRIES);
      }
      // putAll overwrites any key values already present in the entry with the resolved ones.
      entries.get(0).putAll(modifier.getKeysToMove());
    }

    context.put("cqn", copy);
  }

  /**
   * Only an annotation value equal to Boolean.TRUE marks a singleton; an absent value or any other
   * value does not.
   */
  private static boolean isSingleton(CdsEntity entity) {
    return Boolean.TRUE.equals(CdsAnnotations.SINGLETON.getOrDefault(entity));
  }

  private enum ModificationMode {
    ALL,
    IGNORE_LAST,
    MOVE_LAST
  }

  private static class SingletonModifier extends PathAwareCqnModifier {

    private final CdsService service;
    private final ModificationMode mode;
    /**
     * Filled by segment() for the last segment in MOVE_LAST mode and null otherwise, which tells
     * handleSingletons whether to merge.
     */
    private Map<String, Object> keysToMove;

    public SingletonModifier(CqnAnalyzer analyzer, CdsService service, CdsEntity target, ModificationMode mode) {
      super(analyzer, target);
      this.service = service;
      this.mode = mode;
    }

    @Override
    protected void segment(
        RefSegment segment, ResolvedSegment resolved, int position, StructuredTypeRef ref) {
      // position is zero-based, so for a reference A/B/C with three segments only position 2 is
      // last.
      boolean isLast = position == ref.segments().size() - 1;

      if (isLast && mode == ModificationMode.IGNORE_LAST) {
        return; // skip
      }

      if (!isSingleton(resolved.entity())) {
        return; // no modification necessary
      }

      String[] keyElements =
          resolved.entity().keyElements().map(CdsElement::getName).toArray(String[]::new);
      if (keyElements.length == 0) {
        return; // no key elements, nothing to resolve
      }

      // A reference counts as incomplete as soon as any resolved key value is null; when all keys
      // are present, the segment is left as it is.
      if (!resolved.keys().values().stream().anyMatch(v -> v == null)) {
        return; // singleton reference is complete, no need to resolve
      }

      // The key query targets the path up to and including this segment, so the singleton is
      // resolved beneath its parent segments.
      StructuredType<?> singletonRef =
          CQL.to(ref.segments().subList(0, position + 1));
      Result result = service.run(Select.from(singletonRef).columns(keyElements));

      if (isLast && mode == ModificationMode.MOVE_LAST) {
        // An empty result leaves keysToMove null, and the upsert then proceeds without added keys.
        if (result.first().isPresent()) {
          keysToMove = result.single();
        }
      } else {
        // Exactly one row filters the segment on its keys. Zero rows or several rows add a filter
        // that is always false, so the statement matches nothing.
        if (result.rowCount() == 1) {
          Map<String, Object> singletonKeys = result.single();

          segment.filter(ExpressionImpl.matching(singletonKeys));
        } else {
          // we want to return no results, this reference cannot be resolved
          segment.filter(CQL.literal(true).eq(false));
        }
      }
    }

    @Override
    public CqnLimit limit(Limit limit) {
      // On a singleton target any limit is replaced by one row; other targets keep their original
      // limit.
      return singletonLimit(getTarget(), limit);
    }

    @Override
    public CqnSelectListItem expand(
        StructuredTypeRef ref, List<CqnSelectListItem> items, List<CqnSortSpecification> orderBy, CqnLimit limit) {
      // The same one-row rule is applied to the target of each expand.
      CqnLimit newLimit = singletonLimit(getRefTarget(ref), limit);
      return super.expand(ref, items, orderBy, newLimit);
    }

    private CqnLimit singletonLimit(CdsEntity target, CqnLimit original) {
      if (target != null && isSingleton(target)) {
        return LimitBuilder.rows(1L).build();
      } else {
        return original;
      }
    }

    @Override
    protected TargetAwareCqnModifier create(CdsEntity target) {
      // Nested modifiers share the service and the mode but start with their own keysToMove.
      return new SingletonModifier(analyzer, service, target, mode);
    }

    public Map<String, Object> getKeysToMove() {
      return keysToMove;
    }
  }
}
