/*
 * Renders a CQN select as one SQL SELECT string plus the parameter list. The constructor appends
 * this query's root node, built by QatBuilder, to a copy of the enclosing queries' roots. build()
 * then creates the token transformer over that root stack and gathers clause snippets in fixed SQL
 * order: DISTINCT, columns, FROM, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and lock. The params
 * list comes from the caller and is handed to the transformers and the FROM clause builder, then
 * returned with the statement.
 */
package com.sap.cds.impl.sql;

import com.google.common.collect.Streams;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.qat.FromClauseBuilder;
import com.sap.cds.impl.qat.QatBuilder;
import com.sap.cds.impl.qat.QatTypeNode;
import com.sap.cds.impl.qat.Ref2QualifiedColumn;
import com.sap.cds.impl.qat.StatementResolver;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SelectStatementBuilder implements SQLStatementBuilder {
	private final Context context;
	private final CqnSelect select;

	// roots of the parent query(ies) followed by the root of this query
	private final Deque<QatTypeNode> outer;
	private final StatementResolver statementResolver;
	private final SessionContext sessionContext;
	/**
	 * The caller's list itself, so parameters collected here are shared with whoever passed it in.
	 */
	private final List<PreparedCqnStmt.Parameter> params;
	/**
	 * Null until build() sets it; every clause method except from() uses it.
	 */
	private TokenToSQLTransformer toSQL;

	public SelectStatementBuilder(Context context, List<PreparedCqnStmt.Parameter> params, CqnSelect select, Deque<QatTypeNode> outer) {
		this.context = context;
		this.params = params;
		this.select = select;
		// outer.size() is the number of enclosing roots before this query's root is appended, and
		// append copies the deque, so the caller's deque is left unchanged.
		this.outer = append(outer, new QatBuilder(context, select, outer.size()).create());
		this.statementResolver = context.getDbContext().getStatementResolver();
		this.sessionContext = context.getSessionContext();
	}

	@Override
	public SQLStatement build() {
		// Created per build call with a column-qualifying reference mapper over all roots, so it
		// must come before the clause methods below.
		toSQL = new TokenToSQLTransformer(context, params, new Ref2QualifiedColumn(outer), outer);

		List<String> snippets = new ArrayList<>();
		snippets.add("SELECT");

		distinct().forEach(snippets::add);
		columns().forEach(snippets::add);
		from().forEach(snippets::add);
		where().forEach(snippets::add);
		groupBy().forEach(snippets::add);
		having().forEach(snippets::add);
		orderBy().forEach(snippets::add);
		limit().forEach(snippets::add);
		lock().forEach(snippets::add);

		String sql = snippets.stream().collect(SpaceSeparatedCollector.joining());

		return new SQLStatement(sql, params);
	}

	private Stream<String> distinct() {
		if (select.isDistinct())
			return Stream.of("DISTINCT");
		return Stream.empty();
	}

	private Stream<String> columns() {
		List<CqnSelectListItem> items = select.items();
		if (items.isEmpty()) // * not expected
			throw new IllegalStateException("select * not expected");

		Stream.Builder<String> tokens = Stream.builder();
		// Only value items are rendered; items of any other kind are dropped.
		items.stream()
			.filter(CqnSelectListItem::isValue)
			.map(CqnSelectListItem::asValue)
			.forEach(slv -> {
				// A comma is put before every item and the first is skipped afterwards, so items a
				// and b aliased B give: a , b as "B".
				tokens.add(",");
				tokens.add(toSQL.apply(slv.token()));
				slv.alias().ifPresent(a ->{
					tokens.add("as");
					tokens.add(SQLHelper.delimited(a));
				});
			});

		return tokens.build().skip(1); // remove first ","
	}

	private Stream<String> from() {
		// Uses an identity reference mapper, so tokens from the FROM clause builder, built for
		// this query's root (outer.getLast()), are rendered without the column qualification used
		// elsewhere.
		TokenToSQLTransformer plainRef = new TokenToSQLTransformer(context, params, UnaryOperator.identity(), outer);
		FromClauseBuilder fromClauseBuilder = new FromClauseBuilder(context, params);
		return Streams.concat(
			Stream.of("FROM"),
			fromClauseBuilder.tokens(outer.getLast()).stream().map(plainRef)
		);
	}

	private Stream<String> where() {
		// The where and search predicates are combined with AND; when both are absent, no WHERE is
		// emitted.
		Optional<? extends CqnPredicate> where = Conjunction.and(select.where(), select.search());
		if (!where.isPresent())
			return Stream.empty();

		Stream.Builder<String> tokens = Stream.builder();
		tokens.add("WHERE");
		where.get().tokens().map(toSQL).forEach(tokens);
		// The predicate is joined into one snippet so that the locale-dependent collate clause
		// follows the whole condition.
		StringBuilder whereString = new StringBuilder(tokens.build().collect(Collectors.joining(" "))); 
		Optional<String> collateClause = statementResolver.collateClause(sessionContext.getLocale());
		collateClause.ifPresent(cc -> whereString.append(" " + cc));

		return Stream.of(whereString.toString());
	}

	private Stream<String> groupBy() {
		List<CqnSelectListItem> groupByTokens = select.groupBy();
		if (groupByTokens.isEmpty())
			return Stream.empty();

		return Streams.concat(Stream.of("GROUP", "BY"),
				SQLStatementBuilder.commaSeparated(groupByTokens.stream(), sli -> toSQL.apply(sli.token())));
	}

	private Stream<String> having() {
		Optional<CqnPredicate> having = select.having();
		if (having.isPresent())
			return Streams.concat(Stream.of("HAVING"), having.get().tokens().map(toSQL));
		return Stream.empty();
	}

	private Stream<String> orderBy() {
		List<CqnSortSpecification> orderBy = select.orderBy();
		if (orderBy.isEmpty())
			return Stream.empty();
		Stream<String> s = SQLStatementBuilder.commaSeparated(orderBy.stream(), this::sort);
		return Streams.concat(Stream.of("ORDER BY"), s);
	}

	private String sort(CqnSortSpecification o) {
		StringBuilder sort = new StringBuilder(toSQL.apply(o.item().token()));
		Optional<String> collateClause = statementResolver.collateClause(sessionContext.getLocale());
		// The collate clause and the direction are added only when an order is set; otherwise just
		// the expression is emitted.
		if (o.order() != null) {
			collateClause.ifPresent(cc -> sort.append(" " + cc));
			sort.append(" " + o.order().name());
		}
		return sort.toString();
	}

	private Stream<String> limit() {
		Stream.Builder<String> stream = Stream.builder();
		// OFFSET is emitted only inside a limit, so an offset never appears without LIMIT.
		select.limit().ifPresent(l -> {
			stream.add("LIMIT");
			l.limit().tokens().map(toSQL).forEach(stream);
			l.offset().ifPresent(o -> {
				stream.add("OFFSET");
				o.tokens().map(toSQL).forEach(stream);
			});
		});
		return stream.build();
	}

	private Stream<String> lock() {
		// When the database lacks lock support, nothing is emitted even if the select requests a
		// lock; otherwise the resolver's timeout tokens follow, and the resolver also gets the
		// lock when it is absent.
		if (context.getDbContext().getCapabilities().supportsLock())
		{
			Stream.Builder<String> stream = Stream.builder();
			Optional<CqnLock> lock = select.getLock();
			lock.ifPresent(l -> stream.add("FOR UPDATE"));
			return Streams.concat(
				stream.build(),
				statementResolver.timeout(lock));
		}
		return Stream.empty();
	}

	/**
	 * Copies the prefix before adding the new root, so each builder owns its own root stack.
	 */
	private static Deque<QatTypeNode> append(Deque<QatTypeNode> prefix, QatTypeNode newRoot) {
		ArrayDeque<QatTypeNode> roots = new ArrayDeque<>(prefix);
		roots.add(newRoot);
		return roots;
	}
}
