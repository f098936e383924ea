/*
 * Declares the factory calls that builders use for parameters, function calls, literals,
 * predicates, entity types and element refs; the last five return refs to session values, typed
 * Instant for times and String for user data.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnValue;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

/**
 * Factories for the refs, values and predicates of statements, and for the session values $now,
 * $at.from/to and $user.id/locale.
 */
public interface QueryBuilderSupport {

	/**
	 * A positional parameter.
	 */
	<T> Parameter<T> param();

	<T> Parameter<T> param(String name);

	<T> FunctionCall<T> func(String functionName, Iterable<? extends CqnValue> args);

	/**
	 * Takes the same arguments as func, except that they must be a List, and the result is a
	 * BooleanFunction.
	 */
	BooleanFunction booleanFunc(String functionName, List<? extends CqnValue> args);

	<T> Literal<T> literal(T val);

	Value<?> plain(String val);

	Predicate not(CqnPredicate p);

	/**
	 * Combines the given predicates under the one operator passed.
	 */
	Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<? extends CqnPredicate> predicates);

	Value<String> toLower(Value<String> val);

	Value<String> toUpper(Value<String> val);

	StructuredType<?> entity(String qualifiedName);

	<T> ElementRef<T> get(String path);

	<T> ElementRef<T> get(List<? extends CqnReference.Segment> segments);

	/**
	 * Unlike get, the path here yields a structured type rather than an element ref.
	 */
	StructuredType<?> to(String path);

	StructuredType<?> to(List<? extends CqnReference.Segment> segments);

	RefSegment refSegment(String id);

	List<RefSegment> refSegments(List<String> segmentIds);

	/**
	 * Operands are any values, so a ref can be compared with a literal, a parameter or another
	 * ref.
	 */
	Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs);

	Predicate in(CqnValue lhs, Collection<? extends CqnValue> values);

	Predicate search(String term);

	Predicate exists(CqnSelect subQuery);

	ElementRef<Instant> now();

	ElementRef<Instant> validFrom();

	ElementRef<Instant> validTo();

	ElementRef<String> userLocale();

	ElementRef<String> userId();
}
