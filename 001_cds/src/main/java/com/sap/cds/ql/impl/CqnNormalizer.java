/*
 * Rewrites CQN statements into a resolved form against a CDS model. For selects, a select nested
 * in the from clause is normalized first and the outer clauses are re-attached to a new select
 * over it. The target type then drives a fixed chain of resolution steps that ends with search
 * resolution. Inserts and upserts only get path expressions resolved; updates and deletes also get
 * key placeholders resolved against the entity their ref targets. The model, session, analyzer and
 * search resolver are set once in the constructor and shared by all normalize methods.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.SearchResolver;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.PathExpressionResolver;

import java.util.Collection;

public class CqnNormalizer {

	private final CdsModel cdsModel;
	private final SessionContext session;
	private final CqnAnalyzer analyzer;
	private SearchResolver searchResolver;

	public CqnNormalizer(CdsModel cdsModel, SessionContext session) {
		this.cdsModel = cdsModel;
		this.session = session;
		this.analyzer = CqnAnalyzer.create(cdsModel);
		this.searchResolver = new SearchResolver(cdsModel);
	}

	/**
	 * Nested selects are rebuilt before the target type is computed, because the target is derived
	 * from the rebuilt statement. Each step receives the previous step's result, so star columns
	 * are already expanded when virtual elements, key placeholders, to-one expands and inlines are
	 * resolved.
	 */
	public CqnSelect normalize(CqnSelect select) {
		select = normalizeSubqueries(select);
		CdsStructuredType target = CqnStatementUtils.targetType(cdsModel, select);
		select = CqnStatementUtils.resolveStar(select, target);
		select = CqnStatementUtils.resolveVirtualElements(select, target);
		select = CqnStatementUtils.resolveKeyPlaceholder(target, select);
		select = CqnStatementUtils.resolveToOneExpands(select, target);
		select = CqnStatementUtils.unfoldInline(select, target);
		select = resolveSearch(select);
		return select;
	}

	// normalize from subselect if present
	private CqnSelect normalizeSubqueries(CqnSelect select) {
		// Recursion goes through normalize, so chains of nested selects are normalized innermost
		// first. A select whose source is not a select is returned unchanged.
		CqnSource source = select.from();
		if (!source.isSelect()) {
			return select;
		}
		CqnSelect inner = source.asSelect();
		// normalize inner select first
		inner = normalize(inner);
		// attach normalized inner select to outer select
		SelectBuilder<?> outer = (SelectBuilder<?>) Select.from(inner);
		// The outer select is built anew over the normalized inner query, so each clause of the
		// original has to be copied here; a clause not copied would be lost.
		if (select.isDistinct()) {
			outer.distinct();
		}
		if (select.hasInlineCount()) {
			outer.inlineCount();
		}
		select.where().ifPresent(outer::where);
		select.having().ifPresent(outer::having);
		select.search().ifPresent(s -> {
			Predicate searchExpression = (Predicate) s;
			// The cast requires the select to be a SelectBuilder; its searchable elements are
			// reused so the rebuilt select searches the same elements with the same predicate.
			Collection<String> searchableElements = ((SelectBuilder<?>) select).searchableElements();
			outer.search(e -> searchExpression, searchableElements);
		});
		// Both top and skip are carried over together.
		select.limit().ifPresent(l -> outer.limit(l.top(), l.skip()));
		// The lock is kept as it is, with or without a timeout.
		select.getLock().ifPresent(outer::lockSelectedRows);
		// Columns, grouping, ordering and exclusions are passed on as the original select holds
		// them.
		outer.columns(select.items());
		outer.groupBy(select.groupBy());
		outer.orderBy(select.orderBy());
		outer.excluding(select.excluding());
		return outer;
	}

	public CqnInsert normalize(CqnInsert insert) {
		return PathExpressionResolver.resolvePath(cdsModel, session, insert);
	}

	public CqnUpsert normalize(CqnUpsert upsert) {
		return PathExpressionResolver.resolvePath(cdsModel, session, upsert);
	}
	
	public CqnUpdate normalize(CqnUpdate update) {
		// Paths are resolved first, so the ref analyzed below already names the entity whose keys
		// fill the placeholders.
		update = PathExpressionResolver.resolvePath(cdsModel, session, update);
		CdsEntity target = analyzer.analyze(update.ref()).targetEntity();
		update = CqnStatementUtils.resolveKeyPlaceholder(target, update);
		return update;
	}

	public CqnDelete normalize(CqnDelete delete) {
		// Same order as for updates: resolve paths, then resolve key placeholders on the resolved
		// target entity.
		delete = PathExpressionResolver.resolvePath(cdsModel, session, delete);
		CdsEntity target = analyzer.analyze(delete.ref()).targetEntity();
		delete = CqnStatementUtils.resolveKeyPlaceholder(target, delete);
		return delete;
	}

	private CqnSelect resolveSearch(CqnSelect select) {
		return searchResolver.resolve(select);
	}
}
