/*
 * Builds CQL statements and expression parts for callers. Entity names, CdsEntity objects, model
 * interface classes, typed sources and structured-type refs all become Select, Insert, Upsert,
 * Update or Delete builders. CdsEntity overloads delegate through the entity's qualified name to
 * the String overloads. The path-taking overloads apply the caller's function to a root structured
 * type and hand the result to the builder. copy dispatches on the statement kind to the matching
 * builder's copy, and support() returns stateless factories for parameters, functions, literals,
 * predicates, refs and built-in elements such as $now and $user.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.BooleanFunctionCall;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class CqnBuilderImpl implements CqnBuilder {

	/**
	 * One parser instance, created with the builder and returned by every parse() call.
	 */
	private final CqnParserImpl parser = new CqnParserImpl();

	@Override
	public Select<StructuredType<?>> select(CqnStructuredTypeRef ref) {
		return SelectBuilder.from(ref);
	}

	@Override
	public Insert insert(CqnStructuredTypeRef ref) {
		// XsertBuilder serves both insert and upsert, chosen by the factory method called.
		return XsertBuilder.insert(ref);
	}

	@Override
	public Upsert upsert(CqnStructuredTypeRef ref) {
		return XsertBuilder.upsert(ref);
	}

	@Override
	public Update<StructuredType<?>> update(CqnStructuredTypeRef ref) {
		return UpdateBuilder.entity(ref);
	}

	@Override
	public Delete<StructuredType<?>> delete(CqnStructuredTypeRef ref) {
		return DeleteBuilder.from(ref);
	}

	@Override
	public <E extends StructuredType<E>> Select<E> select(Source<E> source) {
		return SelectBuilder.from(source);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName) {
		return SelectBuilder.from(entityName);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path) {
		// SelectBuilder applies the path itself, while insert, upsert, update and delete build the
		// ref here through applyPath.
		return SelectBuilder.from(entityName, path);
	}

	@Override
	public Insert insert(String entityName, UnaryOperator<StructuredType<?>> path) {
		// The path runs on the root type for entityName, and the navigated result becomes the
		// insert target.
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return XsertBuilder.insert(structType);
	}

	@Override
	public Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path) {
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return XsertBuilder.upsert(structType);
	}

	@Override
	public Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path) {
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return UpdateBuilder.entity(structType);
	}

	@Override
	public Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		// Goes through the qualified name, so the String overload above decides the target.
		return update(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path) {
		StructuredTypeRef structType = applyPath(entityName, path);
		return DeleteBuilder.from(structType);
	}

	private static StructuredTypeRef applyPath(String entityName, UnaryOperator<StructuredType<?>> path) {
		// The root is a structured type named entityName. An identity path (t -> t) gives a ref to
		// the entity itself, while a navigating path gives a ref ending at the navigated type.
		StructuredType<?> root = StructuredTypeImpl.structuredType(entityName);
		return StructuredTypeRefImpl.typeRef(path.apply(root));
	}

	@Override
	public <E extends StructuredType<E>> Select<E> select(Class<E> entity) {
		// A proxy of the entity class serves as the typed source, which ties the select's type
		// parameter to that class.
		return select(StructuredTypeProxy.create(entity));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity,
			Function<E, R> path) {
		// The path receives the proxy, and its return type R becomes the select's source type.
		return select(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public Select<StructuredType<?>> select(CqnSelect select) {
		return SelectBuilder.from(select);
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity,
			Function<E, R> path) {
		// Same pattern as select: the proxy of entity goes through path, and the navigated type is
		// the insert target.
		return XsertBuilder.insert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity,
			Function<E, R> path) {
		return XsertBuilder.upsert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity,
			Function<E, R> path) {
		return UpdateBuilder.entity(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity,
			Function<E, R> path) {
		return DeleteBuilder.from(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity) {
		// Selects by qualified name, so this and the String overload yield the same builder.
		return select(entity.getQualifiedName());
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return select(entity.getQualifiedName(), path);
	}

	@Override
	public Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return insert(entity.getQualifiedName(), path);
	}

	@Override
	public Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return upsert(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return delete(entity.getQualifiedName(), path);
	}

	@Override
	public <E extends StructuredType<?>> Delete<E> delete(E entity) {
		// Takes an already built structured type as the target without applying any path.
		return DeleteBuilder.from(entity);
	}

	@Override
	public <E extends StructuredType<?>> Insert insert(E entity) {
		return XsertBuilder.insert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Upsert upsert(E entity) {
		return XsertBuilder.upsert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Update<E> update(E entity) {
		return UpdateBuilder.entity(entity);
	}

	@Override
	public <S extends CqnStatement, R extends S> R copy(S statement) {
		// Uses ExpressionVisitor.COPY as the modifier when the caller gives none.
		return copy(statement, ExpressionVisitor.COPY);
	}

	@Override
	public <S extends CqnStatement, R extends S> R copy(S statement, CqnModifier modifier) {
		// Select is tested first; a statement matching none of the five kinds makes the method
		// throw UnsupportedOperationException.
		if (statement.isSelect()) {
			// The unchecked cast means the caller's R must match the real statement kind, or a
			// ClassCastException surfaces where the result is assigned.
			return cast(SelectBuilder.copy(statement.asSelect(), modifier));
		} else {
			if (statement.isInsert()) {
				return cast(XsertBuilder.copy(statement.asInsert(), modifier));
			}
			else if (statement.isUpsert()) {
				return cast(XsertBuilder.copy(statement.asUpsert(), modifier));
			}
			else if (statement.isUpdate()) {
				return cast(UpdateBuilder.copy(statement.asUpdate(), modifier));
			}
			else if (statement.isDelete()) {
				return cast(DeleteBuilder.copy(statement.asDelete(), modifier));
			}
			else {
				throw new UnsupportedOperationException("Cannot copy statement " + statement);
			}
		}
	}

	@Override
	public Predicate copy(CqnPredicate pred) {
		// Copies a predicate with ExpressionVisitor's default handling; the overload below applies
		// a caller-given modifier.
		return ExpressionVisitor.copy(pred);
	}

	@Override
	public Predicate copy(CqnPredicate pred, CqnModifier modifier) {
		return ExpressionVisitor.copy(pred, modifier);
	}

	@Override
	public CqnParser parse() {
		return parser;
	}

	@SuppressWarnings("unchecked")
	private static <R extends CqnStatement> R cast(CqnStatement statement) {
		// Erasure leaves this cast unchecked at this point, so a type mismatch shows up only at
		// the caller.
		return (R) statement;
	}

	@Override
	public QueryBuilderSupport support() {
		// Each call creates a new anonymous instance; it keeps no state and only delegates to
		// factory methods.
		return new QueryBuilderSupport() {

			@Override
			public <T> Parameter<T> param() {
				// Creates a parameter without a name; the overload below names it.
				return CqnParam.param();
			}

			@Override
			public <T> Parameter<T> param(String name) {
				return CqnParam.param(name);
			}

			@Override
			public <T> FunctionCall<T> func(String functionName, Iterable<? extends CqnValue> args) {
				// Makes a scalar call with the given name and arguments; unlike toLower and
				// toUpper, no result type is set here.
				return ScalarFunctionCall.create(functionName, args);
			}

			@Override
			public BooleanFunction booleanFunc(String functionName, List<? extends CqnValue> args) {
				return BooleanFunctionCall.create(functionName, args);
			}

			@Override
			public <T> Literal<T> literal(T val) {
				return LiteralImpl.literal(val);
			}

			@Override
			public Value<?> plain(String val) {
				return CqnPlainImpl.plain(val);
			}

			@Override
			public Predicate not(CqnPredicate p) {
				return Negation.not(p);
			}

			@Override
			public Predicate connect(CqnConnectivePredicate.Operator operator,
					Iterable<? extends CqnPredicate> predicates) {
				return Connective.create(operator, predicates);
			}

			@Override
			public Value<String> toLower(Value<String> val) {
				// Wraps val in a "tolower" call and types it STRING, so the result can be returned
				// as Value<String>.
				return ScalarFunctionCall.create("tolower", val).type(CdsBaseType.STRING);
			}

			@Override
			public Value<String> toUpper(Value<String> val) {
				return ScalarFunctionCall.create("toupper", val).type(CdsBaseType.STRING);
			}

			@Override
			public StructuredType<?> entity(String qualifiedName) {
				return StructuredTypeImpl.structuredType(qualifiedName);
			}

			@Override
			public <T> ElementRef<T> get(String path) {
				return ElementRefImpl.parse(path);
			}

			@Override
			public <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
				return ElementRefImpl.element(segments);
			}

			@Override
			public StructuredType<?> to(String path) {
				// Splits on a literal dot, escaped because split takes a regex, so "author.books"
				// becomes the segments "author" and "books".
				return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(path.split("\\.")));
			}

			@Override
			public StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
				// Like the String overload, but takes ready segments, so no splitting takes place.
				return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(segments));
			}

			@Override
			public RefSegment refSegment(String id) {
				return RefSegmentImpl.refSegment(id);
			}

			@Override
			public List<RefSegment> refSegments(List<String> segmentIds) {
				// Makes one segment per id, keeping the input order.
				return segmentIds.stream().map(this::refSegment).collect(Collectors.toList());
			}

			@Override
			public Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
				return ComparisonPredicate.pred(lhs, op, rhs);
			}

			@Override
			public Predicate in(CqnValue lhs, Collection<? extends CqnValue> values) {
				// Streams the collection into the IN predicate in iteration order.
				return InPredicate.val(lhs).in(values.stream());
			}

			@Override
			public Predicate search(String term) {
				return new SearchPredicate(term);
			}

			@Override
			public Predicate exists(CqnSelect subQuery) {
				return new ExistsSubQuery(subQuery);
			}
			@Override
			public ElementRef<Instant> now() {
				// "$now" is parsed as a single-segment element ref.
				return get("$now");
			}
			@Override
			public ElementRef<Instant> validFrom() {
				// validFrom and validTo are two-segment refs under $at, named "from" and "to".
				return ElementRefImpl.element("$at", "from");
			}
			@Override
			public ElementRef<Instant> validTo() {
				return ElementRefImpl.element("$at", "to");
			}
			@Override
			public ElementRef<String> userLocale() {
				// User locale and user id are two-segment refs under $user.
				return ElementRefImpl.element("$user", "locale");
			}
			@Override
			public ElementRef<String> userId() {
				return ElementRefImpl.element("$user", "id");
			}
		};
	}
}
