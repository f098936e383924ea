/*
 * Deep-copies CQN tokens by visiting them. Each static copy method creates a fresh visitor, lets
 * the token accept it, and returns the single token left on the stack. Callbacks for composite
 * nodes pop their already copied children and push a rebuilt node, which relies on the traversal
 * visiting children before their parent. Most rebuilt nodes go through the CqnModifier hooks,
 * which may replace them. Some parts (ref segment filters, inline and expand contents) are copied
 * with COPY instead of the caller's modifier, and subqueries are copied with Select.copy.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.PlainPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStringLiteral;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnXpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Implements tree traversal for a given CQL expression and
 * creates a typed object tree using a token stack.
 */
public final class ExpressionVisitor implements CqnVisitor {

	/**
	 * A modifier with only default hooks; DeleteBuilder and the single-argument copy use it.
	 */
	protected static final CqnModifier COPY = new CqnModifier() {};

	/**
	 * Holds copied tokens between callbacks; since it is per instance, each copy uses its own
	 * visitor.
	 */
	private final Stack<CqnToken> tokens = new Stack<>();

	private final CqnModifier modifier;

	private ExpressionVisitor(CqnModifier modifier) {
		this.modifier = modifier;
	}

	public static Predicate copy(CqnPredicate pred) {
		return copy(pred, COPY);
	}

	public static Predicate copy(Optional<CqnPredicate> pred, CqnModifier modifier) {
		return copyToken(pred.orElse(null), modifier);
	}

	public static Predicate copy(CqnPredicate pred, CqnModifier modifier) {
		return copyToken(pred, modifier);
	}

	public static Value<?> copy(CqnValue val, CqnModifier modifier) {
		return copyToken(val, modifier);
	}

	public static StructuredTypeRef copy(CqnStructuredTypeRef ref, CqnModifier modifier) {
		return copyToken(ref, modifier);
	}

	public static <I extends CqnSelectListItem> I copy(I sli, CqnModifier modifier) {
		return copyToken(sli, modifier);
	}

	public static <I extends CqnSelectListItem> List<I> copy(List<I> items, CqnModifier modifier) {
		return items.stream().map(i -> copy(i, modifier)).collect(Collectors.toList());
	}

	public static CqnSortSpecification copy(CqnSortSpecification sort, CqnModifier modifier) {
		return copyToken(sort, modifier);
	}

	@SuppressWarnings("unchecked")
	private static <T extends CqnToken, R extends T> R copyToken(T token, CqnModifier modifier) {
		if (token == null) {
			return null;
		}
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		token.accept(v);
		return (R) v.result();
	}

	@SuppressWarnings("unchecked")
	public <T extends CqnToken> T result() {
		return (T) pop();
	}

	private void push(CqnToken token) {
		tokens.push(token);
	}

	@SuppressWarnings("unchecked")
	private <T extends CqnToken> T pop() {
		return (T) tokens.pop();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T extends CqnToken> List<T> pop(int n) {
		return (List<T>) (List) tokens.pop(n);
	}

	@Override
	public void visit(CqnStructuredTypeRef ref) {
		// Segment filters are copied before the ref is rebuilt and passed to modifier.ref.
		List<RefSegment> segments = copySegments(ref.segments());
		push(modifier.ref(StructuredTypeRefImpl.typeRef(segments)));
	}

	@Override
	public void visit(CqnElementRef ref) {
		List<RefSegment> segments = copySegments(ref.segments());
		push(modifier.ref(CQL.get(segments)));
	}

	private static List<RefSegment> copySegments(List<? extends CqnReference.Segment> refs) {
		List<RefSegment> segments = new ArrayList<>();
		for (CqnReference.Segment seg : refs) {
			// Filters are copied with COPY whatever modifier this visitor holds.
			CqnPredicate filter = seg.filter().map(ExpressionVisitor::copy).orElse(null);
			segments.add(RefSegmentImpl.refSegment(seg.id(), filter));
		}
		return segments;
	}

	@Override
	public void visit(CqnExpression expr) {
		push(xpr(expr.tokens().count(), expr.type()));
	}

	@Override
	public void visit(CqnXpr xpr) {
		push(xpr(xpr.tokens().count(), xpr.type()));
	}

	private CqnXpr xpr(long tokenCount, Optional<String> cdsType) {
		// The token count reported by the expression decides how many copied children are taken
		// from the stack, and the CDS type is kept.
		List<CqnToken> t = pop((int) tokenCount);
		return ExpressionBuilder.xpr(t).build(cdsType.orElse(null));
	}

	@Override
	public void visit(CqnPredicate pred) {
		// The predicate's token count decides how many entries are wrapped into a plain predicate.
		push(PlainPredicate.plain(pop((int) pred.tokens().count())));
	}

	@Override
	public void visit(CqnInPredicate in) {
		// The values are popped before the left-hand side, so the left-hand side must lie below
		// them; for x in (1, 2) the stack holds x, 1, 2 and two values are popped before x.
		List<Value<?>> values = pop(in.values().size());
		Value<?> lhs = pop();
		push(modifier.in(lhs, values));
	}

	@Override
	public void visit(CqnFunc func) {
		// Arguments are copied with fresh visitors here rather than taken from this stack.
		List<Value<?>> args = new ArrayList<>(func.args().size());
		func.args().forEach(a -> args.add(copy(a, modifier)));
		// Boolean functions go to their own hook so the result stays a predicate.
		if (func instanceof BooleanFunction) {
			push(modifier.booleanFunction(func.func(), args));
		} else {
			push(modifier.function(func.func(), args, func.type().orElse(null)));
		}
	}

	@Override
	public void visit(CqnContainmentTest test) {
		// Containment tests are pushed as is, so the copy shares the same instance.
		push(test);
	}

	@Override
	public void visit(CqnSubQuery query) {
		// The subquery is copied by Select.copy, and the modifier only sees the whole exists.
		Select<?> copy = Select.copy(query.query());
		push(modifier.exists(copy));
	}

	@Override
	public void visit(CqnStringLiteral string) {
		push(modifier.literal(string.value(), string.type().orElse(null)));
	}

	@Override
	public void visit(CqnNumericLiteral<?> number) {
		push(modifier.literal(number.value(), number.type().orElse(null)));
	}

	@Override
	public void visit(CqnBooleanLiteral bool) {
		push(modifier.literal(bool.value(), bool.type().orElse(null)));
	}

	@Override
	public void visit(CqnTemporalLiteral<?> temporal) {
		push(modifier.literal(temporal.value(), temporal.type().orElse(null)));
	}

	@Override
	public void visit(CqnComparisonPredicate comparison) {
		// The right operand is on top; for a = 5 the stack holds a, 5, so 5 is popped first.
		Value<?> rhs = pop();
		Value<?> lhs = pop();
		push(modifier.comparison(lhs, comparison.operator(), rhs));
	}

	@Override
	public void visit(CqnConnectivePredicate connective) {
		// One predicate is popped for each operand of the connective.
		List<Predicate> predicates = pop(connective.predicates().size());
		push(modifier.connective(connective.operator(), predicates));
	}

	@Override
	public void visit(CqnNegation neg) {
		// The single operand on top must be a predicate.
		push(modifier.negation((Predicate) pop()));
	}

	@Override
	public void visit(CqnNullValue nil) {
		// The null value is reused, not copied.
		push(nil);
	}

	@Override
	public void visit(CqnParameter param) {
		push(modifier.parameter(param.name(), param.type().orElse(null)));
	}

	@Override
	public void visit(CqnPlain plain) {
		push(modifier.plain(plain.plain(), plain.type().orElse(null)));
	}

	@Override
	public void visit(CqnSearchPredicate search) {
		// The top entry is expected to be a string literal holding the search term.
		CqnLiteral<String> searchTerm = pop();
		push(modifier.search(searchTerm.value()));
	}

	@Override
	public void visit(CqnSelectListValue sli) {
		// The copied value is popped and its alias, if any, is kept.
		Value<?> value = pop();
		push(modifier.selectListItem(value, sli.alias().orElse(null)));
	}

	@Override
	public void visit(CqnStar star) {
		push(modifier.selectAll());
	}

	@Override
	public void visit(CqnInline inline) {
		StructuredTypeRef ref = copy(inline.ref(), COPY);
		List<CqnSelectListItem> items = inline.items().stream()
				.map(i -> copy(i, COPY))
				.collect(Collectors.toList());
		push(modifier.inline(ref, items));
	}

	@Override
	public void visit(CqnExpand expand) {
		StructuredTypeRef ref = copy(expand.ref(), COPY);
		List<CqnSelectListItem> items = expand.items().stream().map(i -> copy(i, COPY)).collect(Collectors.toList());
		List<CqnSortSpecification> orderBy = expand.orderBy().stream().map(o -> copy(o, COPY))
				.collect(Collectors.toList());
		// A missing limit is passed as null.
		CqnSelectListItem copy = modifier.expand(ref, items, orderBy, expand.limit().orElse(null));
		// modifier.expand has no lazy parameter, so the flag is copied by hand where the result
		// is still an expand (a to-one expand resolved to an inline loads its row at once).
		if (((ExpandBuilder) expand).lazy() && copy instanceof ExpandBuilder) {
			((ExpandBuilder) copy).lazy(true);
		}
		push(copy);
	}

	@Override
	public void visit(CqnSortSpecification sortSpec) {
		// The sort item is copied with this visitor's modifier, and the sort order is kept.
		CqnSelectListValue item = copy(sortSpec.item(), modifier);
		push(SortSpecBuilder.by(item).order(sortSpec.order()).build());
	}

}
