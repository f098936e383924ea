/*
 * Static entry point for building CQN refs, values and predicates and for copying statements and
 * predicates. The builder field is loaded once through the service loader when the class is
 * initialised. All methods but star forward to it: copy goes to the builder itself and the rest to
 * its support() object. The class has no instances and no other state.
 */
package com.sap.cds.ql;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Arrays;
import java.util.List;

/**
 * Static factories for refs, values and predicates, and statement copies. They delegate to the
 * CqnBuilder found by the service loader.
 */
public final class CQL {

	/**
	 * Static and final, so every call in the process shares the one CqnBuilder resolved at class
	 * initialisation.
	 */
	private static final CqnBuilder builder = Cds4jServiceLoader.load(CqnBuilder.class);

	private CQL() {
	}

	public static <T> ElementRef<T> get(String path) {
		return builder.support().get(path);
	}

	public static <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
		return builder.support().get(segments);
	}

	public static <T> Parameter<T> param(String name) {
		return builder.support().param(name);
	}

	public static Value<?> plain(String plain) {
		return builder.support().plain(plain);
	}

	public static <T> FunctionCall<T> func(String name, CqnValue... args) {
		// The varargs array is wrapped as a list for the support method.
		return builder.support().func(name, Arrays.asList(args));
	}

	public static <T> Literal<T> literal(T value) {
		return builder.support().literal(value);
	}

	public static Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return builder.support().comparison(lhs, op, rhs);
	}

	/**
	 * One OR node; nested operands are not flattened.
	 */
	public static Predicate or(CqnPredicate p1, CqnPredicate p2) {
		return connect(CqnConnectivePredicate.Operator.OR, Arrays.asList(p1, p2));
	}

	public static Predicate or(Iterable<? extends CqnPredicate> predicates) {
		// Goes through connect as or(p1, p2) does, so both overloads build the same kind of node.
		return connect(CqnConnectivePredicate.Operator.OR, predicates);
	}

	/**
	 * Unlike or, there is no Iterable overload for AND, so more than two operands need connect
	 * with Operator.AND.
	 */
	public static Predicate and(CqnPredicate p1, CqnPredicate p2) {
		return connect(CqnConnectivePredicate.Operator.AND, Arrays.asList(p1, p2));
	}

	public static Predicate not(CqnPredicate p) {
		return builder.support().not(p);
	}

	public static Predicate connect(CqnConnectivePredicate.Operator op, Iterable<? extends CqnPredicate> predicates) {
		return builder.support().connect(op, predicates);
	}

	/**
	 * The copy comes back typed as S, the caller's own statement type, so no cast is needed.
	 */
	public static <S extends CqnStatement> S copy(S statement, CqnModifier modifier) {
		return builder.copy(statement, modifier);
	}

	/**
	 * Like the modifier overload, this goes to the builder directly rather than through support().
	 */
	public static Predicate copy(CqnPredicate pred) {
		return builder.copy(pred);
	}

	public static Predicate copy(CqnPredicate pred, CqnModifier modifier) {
		return builder.copy(pred, modifier);
	}

	public static StructuredType<?> entity(String qualifiedName) {
		return builder.support().entity(qualifiedName);
	}

	public static StructuredType<?> to(String path) {
		return builder.support().to(path);
	}

	public static StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
		return builder.support().to(segments);
	}

	public static RefSegment refSegment(String id) {
		return builder.support().refSegment(id);
	}

	public static CqnStar star() {
		// Unlike every other method here, this one does not use the loaded builder.
		return CqnStar.star();
	}
}
