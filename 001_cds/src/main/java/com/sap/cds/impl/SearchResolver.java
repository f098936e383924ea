/*
 * Rewrites the search clause of a select into its WHERE clause. Each search term becomes an OR,
 * over the searchable elements, of "element is not null and element contains term". AND, OR and
 * NOT nodes of the search expression are rebuilt around these. The resulting filter is ANDed with
 * any existing WHERE, and search is then cleared. Searchable elements come from the select's
 * explicit list if it has one, else from the target type. resolve additionally wraps the filter
 * into an EXISTS subquery correlated on key elements when a searched path crosses a to-many
 * association, and resolveWithPath never does. Both mutate and return the same select, which must
 * be a SelectBuilder.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsSearchUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Resolves 'search' subclause of {@link com.sap.cds.ql.cqn.CqnSelect} by rewriting it into WHERE
 * subclause.
 */
public class SearchResolver {

  /**
   * 1 = 0 and 1 = 1 act as constant false and true predicates usable wherever a CqnPredicate is
   * required.
   */
  private static final CqnPredicate FALSE = LiteralImpl.literal(1).eq(0);
  private static final CqnPredicate TRUE = LiteralImpl.literal(1).eq(1);
  private final CdsModel model;

  public SearchResolver(CdsModel model) {
    this.model = model;
  }

  public CqnSelect resolve(CqnSelect select) {
    select
        .search()
        .ifPresent(
            expression -> {
							CdsStructuredType targetType = CqnStatementUtils.targetType(model, select);
							Collection<ElementRef<?>> searchableRefs = getSearchableElements(select, targetType);
							CqnPredicate filter = searchToContains(searchableRefs, expression);
							// Only a searched path that passes through a non-to-one association
							// triggers the subquery; plain and to-one paths filter the outer query
							// directly.
							if (anyRefViaCollectionAssociation(targetType, searchableRefs)) {
								// The subquery selects from the target, so the target has to be an
								// entity; other structured types are rejected before any
								// rewriting.
								if (!(targetType instanceof CdsEntity)) {
									throw new UnsupportedOperationException(
											"A path expression used in search must originate from an entity");
								}
								// searched element is reached through a collection association
								// -> wrap into an EXISTS sub query
								CdsEntity targetEntity = (CdsEntity) targetType;
								filter = wrapIntoExistsSubquery(targetEntity, filter);
							}
							// Runs last in both resolve variants, so the WHERE clause receives
							// either the plain filter or the EXISTS wrapper, never both.
							moveSearchToWhere(select, filter);
						});
    return select;
  }

  /**
   * A variant of {@link #resolve(CqnSelect)} that keeps search by path expressions as they are
   * and never wraps them into a subquery, even when they resolve via collection associations.
   */
  public CqnSelect resolveWithPath(CqnSelect select) {
    select
        .search()
        .ifPresent(
            expression -> {
              CdsStructuredType targetType = CqnStatementUtils.targetType(model, select);
              Collection<ElementRef<?>> searchableRefs = getSearchableElements(select, targetType);
              CqnPredicate filter = searchToContains(searchableRefs, expression);
              moveSearchToWhere(select, filter);
            });
    return select;
  }

  /**
   * Check whether any of the references is resolved via collection associations.
   *
   * @see com.sap.cds.util.CqnStatementUtils#isToOnePath
   */
  private static boolean anyRefViaCollectionAssociation(
      CdsStructuredType root, Collection<ElementRef<?>> refs) {
    for (ElementRef<?> ref : refs) {
      List<RefSegment> segments = ref.segments();
      // A single-segment reference names an element of the target itself and is skipped. For
      // longer ones only the prefix without the final element is checked; for example, for
      // items.title the prefix is [items], and if items is not a to-one path the method returns
      // true.
      if (segments.size() > 1) {
        List<RefSegment> prefix = segments.subList(0, segments.size() - 1);
        if (!CqnStatementUtils.isToOnePath(root, prefix)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void moveSearchToWhere(CqnSelect select, CqnPredicate filter) {
    SelectBuilder<?> selectBuilder = (SelectBuilder<?>) select;
    // With an existing WHERE w the clause becomes w AND filter; without one, filter alone.
    selectBuilder.where(select.where().<CqnPredicate>map(w -> Conjunction.and(w, filter)).orElse(filter));
    // Clears the search clause now that its content lives in WHERE.
    selectBuilder.search((CqnPredicate) null);
  }

  private CqnPredicate wrapIntoExistsSubquery(CdsEntity target, CqnPredicate search) {
    // Builds "$outer.k = k" for each key k, sorted by name for a stable order; for keys ID and
    // locale this gives $outer.ID = ID AND $outer.locale = locale. An entity without keys falls
    // back to TRUE.
    CqnPredicate toOuter =
        target
            .concreteNonAssociationElements()
            .filter(CdsElement::isKey)
            .sorted(Comparator.comparing(CdsElement::getName))
            .map(e -> outerToInner(e.getName()))
            .collect(Conjunction.and())
            .orElse(TRUE);
    // The subquery reads the same entity, and the key equalities pin it to the outer row while the
    // search filter is applied to the inner rows.
    CqnSelect subquery = Select.from(target).where(Conjunction.and(toOuter, search));

    return new ExistsSubQuery(subquery);
  }

  private static CqnPredicate outerToInner(String name) {
    // A two-segment reference whose first segment is "$outer", set against a plain one-segment
    // reference of the same name.
    ElementRef<Object> outer = ElementRefImpl.element("$outer", name);
    ElementRef<Object> inner = ElementRefImpl.element(name);
    return ComparisonPredicate.eq(outer, inner);
  }

  private static CqnPredicate searchToContains(
      Collection<ElementRef<?>> elements, CqnPredicate expression) {
    // The stack relies on accept visiting child predicates before their parent, so each connective
    // or negation finds its operands' translations on top of the stack.
    Stack<CqnPredicate> stack = new Stack<>();

    CqnVisitor visitor =
        new CqnVisitor() {
          @Override
          public void visit(CqnSearchPredicate search) {
            stack.push(anyElementContains(search.searchTerm()));
          }

          @Override
          public void visit(CqnConnectivePredicate connective) {
            // Pops as many translated operands as the connective has and rebuilds it with the same
            // operator, for example three for a AND b AND c.
            int n = connective.predicates().size();
            stack.push(Connective.create(connective.operator(), stack.pop(n)));
          }

          @Override
          public void visit(CqnNegation cqnNegation) {
            stack.push(Negation.not(stack.pop()));
          }

          private CqnPredicate anyElementContains(String searchTerm) {
            // ORs the per-element checks together; with no searchable elements the term becomes
            // FALSE and matches nothing.
            return elements.stream()
                .map(e -> containsCaseInsensitive(e, searchTerm))
                .collect(Disjunction.or())
                .orElse(FALSE);
          }
        };

    expression.accept(visitor);
    // No visited search, connective or negation node leaves the stack empty, and the search then
    // matches nothing.
    if (stack.isEmpty()) {
      return FALSE;
    }
    return stack.pop();
  }

  /**
   * Get a collection of searchable elements. If those were specified by the user, take them over.
   * Otherwise evaluate them based on conventions.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Collection<ElementRef<?>> getSearchableElements(
      CqnSelect select, CdsStructuredType targetType) {
    Collection<String> searchableElements = ((SelectBuilder<?>) select).searchableElements();
    // An explicit list from the builder takes precedence; each entry is parsed into an element
    // reference.
    if (!searchableElements.isEmpty()) {
      return searchableElements.stream()
          .map(ElementRefImpl::parse)
          .collect(Collectors.toList());
    } else {
      return CdsSearchUtils.searchableElementRefs(targetType);
    }
  }

  private static CqnPredicate containsCaseInsensitive(
      ElementRef<?> element, String searchTerm) {
    // The not-null guard keeps null values out of the match, and the true flag passed to contains
    // selects the case-insensitive form this method is named for.
    return element.isNotNull().and(element.contains(LiteralImpl.literal(searchTerm), true));
  }
}
