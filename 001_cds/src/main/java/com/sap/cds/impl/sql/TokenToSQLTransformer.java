/*
 * Renders CQN tokens into SQL text for prepared statements. Numeric, boolean, string and temporal
 * literals, CQN parameters and the context values $now, $at and $user all become a "?"
 * placeholder, and each one appends a matching entry to the shared params list. The order of that
 * list must therefore follow the order of the placeholders in the SQL. Element refs are qualified
 * through the alias resolver, and subqueries are handed to SelectStatementBuilder along with the
 * outer query nodes. Functions and LIKE tests go through the database context's FunctionMapper,
 * which calls back into the transformer to render their arguments.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SubQuery;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.qat.QatEntityNode;
import com.sap.cds.impl.qat.QatEntityRootNode;
import com.sap.cds.impl.qat.QatTypeNode;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStringLiteral;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXpr;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TokenToSQLTransformer extends TokenMapper<String> {

	/**
	 * Index of the start argument in a substring call. map(CqnFunc) replaces that argument with
	 * start + 1, so a start of 0 is rendered as 0 + 1.
	 */
	private static final int SUBSTRING_START_PARAM = 1;

	private final Context context;
	/**
	 * Outer query nodes that are passed to subqueries which carry no outer alias of their own.
	 */
	private final Deque<QatTypeNode> outer;
	private final UnaryOperator<CqnElementRef> aliasResolver;
	private final List<PreparedCqnStmt.Parameter> params;
	/**
	 * Counter that names positional parameters "0", "1", ... in the order this instance maps them.
	 */
	private int positionalIndex = 0;

	/**
	 * Builds the outer node list as a single root node for the entity, aliased with tableName.
	 */
	public TokenToSQLTransformer(Context context, UnaryOperator<CqnElementRef> aliasResolver, CdsEntity entity,
			String tableName, List<PreparedCqnStmt.Parameter> params) {
		this(context, params, aliasResolver, outerQat(entity, tableName));
	}

	public TokenToSQLTransformer(Context context, List<PreparedCqnStmt.Parameter> params,
			UnaryOperator<CqnElementRef> aliasResolver, Deque<QatTypeNode> outer) {
		this.context = context;
		this.params = params;
		this.aliasResolver = aliasResolver;
		this.outer = outer;
	}

	@Override
	public String map(CqnParameter p) {
		// A positional parameter takes the next counter value as its name, so the first becomes
		// "0" and the second "1"; a named parameter keeps its name.
		String name = p.isPositional() ? String.valueOf(positionalIndex++) : p.name();
		PreparedCqnStmt.Parameter param = new PreparedCqnStmt.CqnParam(name).type(p.type());
		params.add(param);
		return "?";
	}

	@Override
	public String map(CqnFunc cqnFunc) {
		// Locale.US keeps the case folding independent of the default locale, so "SUBSTRING"
		// always matches.
		String func = cqnFunc.func().toLowerCase(Locale.US);
		if ("substring".equals(func)) {
			// Works on a copy so the caller's argument list is left unchanged; get(1) throws if
			// substring has fewer than two arguments.
			List<CqnValue> args = new ArrayList<>(cqnFunc.args());
			CqnValue start = increment(args.get(SUBSTRING_START_PARAM));
			args.set(SUBSTRING_START_PARAM, start);
			cqnFunc = ScalarFunctionCall.create(func, args);
		}
		return context.getDbContext().getFunctionMapper().toSql(this, cqnFunc);
	}

	@Override
	public String map(CqnContainmentTest cqnCTest) {
		return context.getDbContext().getFunctionMapper().toSql(this, cqnCTest);
	}

	/**
	 * Renders one token with a fresh transformer that shares the params list, so its placeholders
	 * are appended in the order they are rendered.
	 */
	private String toSql(CqnToken token) {
		return new TokenToSQLTransformer(context, params, aliasResolver, outer).apply(token);
	}

	@Override
	public String map(CqnNumericLiteral<?> number) {
		return valueParam(number);
	}

	@Override
	public String map(CqnBooleanLiteral bool) {
		return valueParam(bool);
	}

	@Override
	public String map(CqnPlain plain) {
		return plain.plain();
	}

	@Override
	public String map(CqnStringLiteral string) {
		return valueParam(string);
	}

	@Override
	public String map(CqnTemporalLiteral<?> temporal) {
		return valueParam(temporal);
	}

	private String valueParam(CqnLiteral<?> literal) {
		PreparedCqnStmt.Parameter p = new PreparedCqnStmt.ValueParam(literal.value()).type(literal.type());
		params.add(p);
		return "?";
	}

	private String valueParam(Object value, CdsBaseType type) {
		PreparedCqnStmt.Parameter p = new PreparedCqnStmt.ValueParam(value).type(type);
		params.add(p);
		return "?";
	}

	/**
	 * Renders each value in order and joins the results into a parenthesised list, e.g. a column
	 * and a literal give "(T.a, ?)".
	 */
	private String valueList(Stream<CqnValue> values) {
		return "(" + values.map(this::toSql).collect(Collectors.joining(", ")) + ")";
	}

	@Override
	public String map(CqnNullValue cqnNull) {
		return "NULL";
	}

	@Override
	public String map(CqnElementRef ref) {
		if (CdsModelUtils.isContextElementRef(ref)) {
			switch (ref.firstSegment()) {
			case "$now":
				return valueParam(context.getSessionContext().getNow(), CdsBaseType.TIMESTAMP);
			case "$at":
				// $at.from and $at.to bind the session's validity bounds; any other $at segment
				// falls through to the $user checks, which match only locale or id.
				if (ref.lastSegment().equals("from")) {
					return valueParam(context.getSessionContext().getValidFrom(), CdsBaseType.TIMESTAMP);
				} else if (ref.lastSegment().equals("to")) {
					return valueParam(context.getSessionContext().getValidTo(), CdsBaseType.TIMESTAMP);
				}
				// fall through
			case "$user":
				if (ref.lastSegment().equals("locale")) {
					return valueParam(LocaleUtils.getLocaleString(context.getSessionContext().getLocale()),
							CdsBaseType.STRING);
				} else if (ref.lastSegment().equals("id")) {
					return valueParam(context.getSessionContext().getUserContext().getId(), CdsBaseType.STRING);
				}
				// An unmatched context ref leaves the switch and is rendered below as an ordinary
				// column.
				break;
			}
		}
		// The resolver qualifies the ref, and its segment ids are joined with dots, e.g. segments
		// T and name give "T.name".
		CqnElementRef qualifiedColumn = aliasResolver.apply(ref);
		return qualifiedColumn.segments().stream()
				.map(CqnReference.Segment::id).collect(Collectors.joining("."));
	}

	@Override
	public String map(CqnSubQuery query) {
		// Assumes the SubQuery implementation; any other CqnSubQuery throws ClassCastException
		// here.
		SubQuery subQuery = (SubQuery) query;
		Deque<QatTypeNode> outerNodes;
		// A subquery with an outer alias gets its own one-node outer list built from its outer
		// entity; otherwise it inherits this transformer's outer nodes.
		if (subQuery.getOuterAlias() != null) {
			ArrayDeque<QatTypeNode> parentNode = new ArrayDeque<>();
			QatTypeNode outerNode = new QatEntityRootNode(subQuery.getOuterEntity());
			outerNode.setAlias(subQuery.getOuterAlias());
			parentNode.add(outerNode);
			outerNodes = parentNode;
		} else {
			outerNodes = outer;
		}
		// The shared params list keeps the subquery's placeholders in their positions within the
		// enclosing statement.
		SQLStatementBuilder.SQLStatement stmt = new SelectStatementBuilder(context, params, query.query(), outerNodes).build();
		return "(" + stmt.sql() + ")";
	}

	@Override
	public String map(CqnStructuredTypeRef ref) {
		List<? extends CqnReference.Segment> segments = ref.segments();
		// Only single-segment refs without a filter are accepted; the output is the id followed by
		// the alias, if there is one.
		if (segments.size() != 1) {
			throw new IllegalStateException("Unresolved path expression: " + ref.toJson());
		}

		CqnReference.Segment tab = segments.get(0);
		if (tab.filter().isPresent()) {
			throw new IllegalStateException("Unexpected filter on path expression: " + ref.toJson());
		}
		StringBuilder sql = new StringBuilder(tab.id());
		ref.alias().ifPresent(alias -> sql.append(" " + alias));
		return sql.toString();
	}

	@Override
	public String map(CqnXpr xpr, List<String> snippets) {
		return snippets.stream().collect(SpaceSeparatedCollector.joining());
	}

	/**
	 * Default function and LIKE rendering, obtained through the database context; a subclass can
	 * override genericFuncToSql or toSql.
	 */
	public static class FunctionMapper {

		private static final char ESCAPE_CHAR = '\\';

		public String toSql(TokenToSQLTransformer toSQL, CqnFunc cqnFunc) {
			String func = cqnFunc.func().toLowerCase(Locale.US);
			// tolower and toupper map to LOWER and UPPER, count with no arguments maps to
			// COUNT(*), and every other call, including count with arguments, uses the generic
			// form.
			switch (func) {
			case "tolower":
				return "LOWER" + toSQL.valueList(cqnFunc.args().stream());
			case "toupper":
				return "UPPER" + toSQL.valueList(cqnFunc.args().stream());
			case "count":
				if (cqnFunc.args().isEmpty()) {
					return "COUNT(*)";
				}
				break;
			}
			return genericFuncToSql(toSQL, cqnFunc);
		}

		public String toSql(TokenToSQLTransformer toSQL, CqnContainmentTest cqnCTest) {
			CqnValue value = cqnCTest.value();
			CqnValue term = cqnCTest.term();

			// Both sides are wrapped in tolower, which the function mapping renders as LOWER(...).
			if (cqnCTest.caseInsensitive()) {
				value = CQL.func("tolower", value);
				term = CQL.func("tolower", term);
			}

			// The value must be rendered before the pattern so that its parameters precede the
			// pattern's in the params list. Both get transformers of their own, so an expression
			// that holds this test keeps what it has rendered so far.
			String valueSql = toSQL.toSql(value);
			// Escaping adds the wildcard for the test's kind, and it runs only after the value has
			// been rendered.
			term = escapeTerm(cqnCTest.func().toLowerCase(Locale.US), term);
			String patternSql = toSQL.toSql(term);
			return valueSql + " LIKE " + patternSql + " ESCAPE " + SQLHelper.literal(ESCAPE_CHAR);
		}

		/**
		 * Copies the term and rewrites each string literal met by the modifier: it escapes the
		 * literal and adds % for the test, e.g. startswith turns "ab" into "ab%". An unknown
		 * function throws only when a literal is visited.
		 */
		CqnValue escapeTerm(String func, CqnValue term) {
			return ExpressionVisitor.copy(term, new CqnModifier() {
				@Override
				public Value<?> literal(String term, String type) {
					term = SQLHelper.escapeLikePattern(ESCAPE_CHAR, term);
					switch (func) {
					case "startswith":
						term = term + '%';
						break;
					case "contains":
						term = '%' + term + '%';
						break;
					case "endswith":
						term = '%' + term;
						break;
					default:
						throw new IllegalStateException("unexpected function: " + func);
					}

					return CqnModifier.super.literal(term, type);
				}
			});
		}

		protected String genericFuncToSql(TokenToSQLTransformer toSQL, CqnFunc cqnFunc) {
			// Keeps the function name as written, not lowercased, followed by the rendered
			// argument list, e.g. "concat(?, ?)".
			return cqnFunc.func() + toSQL.valueList(cqnFunc.args().stream());
		}

		protected CqnFunc func(String func, List<CqnValue> args) {
			return CQL.func(func, args.toArray(new CqnValue[args.size()]));
		}
	}

	private static CqnValue increment(CqnValue val) {
		// Builds the expression val + 1 from plain tokens, which are rendered verbatim.
		return ExpressionBuilder.xpr(val, CqnPlainImpl.plain("+"), CqnPlainImpl.plain("1")).build();
	}

	private static Deque<QatTypeNode> outerQat(CdsEntity entity, String tableName) {
		QatEntityNode root = new QatEntityRootNode(entity);
		root.setAlias(tableName);
		Deque<QatTypeNode> outer = new ArrayDeque<>();
		outer.add(root);
		return outer;
	}
}
