/*
 * Rewrites the select list, group by and order by of a statement copied for draft handling. For
 * active draft-enabled entities, an empty or star select list gains the draft status columns, and
 * DraftAdministrativeData gains InProcessByUser. Each element reference goes through
 * DraftModifier.adaptElement. Each expand is replaced by one copy per association direction from
 * ReferenceModifier, rewritten by SelectListModifier.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.List;

public class ColumnsModifier implements CqnModifier {

	private final boolean forDraftEntity;
	private final CdsEntity target;
	private final EventContext context;

	public ColumnsModifier(CdsEntity target, EventContext context) {
		this.target = target;
		// The target counts as a draft entity only by its qualified name ending in the drafts
		// suffix.
		this.forDraftEntity = target.getQualifiedName().endsWith(CqnAdapter.DRAFT_SUFFIX);
		this.context = context;
	}

	@Override
	public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		// Precedence groups this as empty and (active draft-enabled or DraftAdministrativeData),
		// so only those targets get an implicit star.
		if (items.isEmpty() && (!forDraftEntity && DraftUtils.isDraftEnabled(target)
				|| "DraftAdministrativeData".equals(target.getName()))) {
			items.add(CqnStar.star());
		}
		if (items.stream().anyMatch(i -> i.isStar())) {
			if (!forDraftEntity && DraftUtils.isDraftEnabled(target)) {
				items.add(element("IsActiveEntity"));
				items.add(element("HasDraftEntity"));
				items.add(element("HasActiveEntity"));
				items.add(element("DraftAdministrativeData_DraftUUID"));
			}
			if ("DraftAdministrativeData".equals(target.getName())) {
				items.add(element("InProcessByUser"));
			}
		}
		items = adaptItems(items);
		return CqnModifier.super.items(items);
	}

	private CqnSelectListValue element(String field) {
		return CQL.get(field).withoutAlias();
	}

	@Override
	public List<CqnSelectListItem> groupBy(List<CqnSelectListItem> groupBy) {
		return CqnModifier.super.groupBy(adaptItems(groupBy));
	}

	@Override
	public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
		List<CqnSortSpecification> specs = new ArrayList<>(orderBy.size());
		for (CqnSortSpecification sortSpec : orderBy) {
			// Only the sorted item is rewritten; its original sort order is kept.
			CqnSelectListItem newItem = adaptItem(sortSpec.item());
			specs.add(
					SortSpecBuilder.by(newItem.asValue()).order(sortSpec.order()).build());
		}
		return CqnModifier.super.orderBy(specs);
	}

	private List<CqnSelectListItem> adaptItems(List<CqnSelectListItem> items) {
		// The size counts unprocessed original items. For [a, expand, b] with two directions, the
		// expand is removed, b moves to index 1 and is processed there, and both copies are
		// appended at indexes 2 and 3 beyond size, so they are never revisited.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			CqnSelectListItem item = items.get(i);
			items.set(i, adaptItem(item));

			if (item.isSelectList()) {
				CqnSelectList selectList = item.asSelectList();
				// Expanding all associations through a star segment is rejected for draft-enabled
				// targets.
				if (DraftUtils.isDraftEnabled(target)
						&& selectList.ref().segments().stream().anyMatch(s -> "*".equals(s.id()))) {
					throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_EXPAND_ALL_IN_DRAFT);
				}
				List<List<Boolean>> followActiveAssociations = ReferenceModifier.getAssociationDirections(target,
						selectList.ref(), context, null);
				// A multi-segment expand path must resolve to a single direction, otherwise it is
				// rejected.
				if (selectList.ref().segments().size() > 1 && followActiveAssociations.size() > 1) {
					throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_PATH_IN_DRAFT);
				}
				items.remove(item);
				i--;
				size--;

				for (List<Boolean> followActive : followActiveAssociations) {
					CqnSelectList newSelectList = ExpressionVisitor.copy(selectList,
							new SelectListModifier(target, followActive, context));
					items.add(newSelectList);
				}
			}
		}
		return items;
	}

	private CqnSelectListItem adaptItem(CqnSelectListItem item) {
		// Only references are rewritten; any other kind of item passes through unchanged.
		if (item.isValue() && item.asValue().value().isRef()) {
			CqnElementRef ref = item.asValue().value().asRef();
			((ElementRef<?>) ref).segments().forEach(s -> {
				// map the unsecured sibling entity path to the sibling entity
				if ("SiblingEntity_unsecured".equals(s.id())) {
					s.id("SiblingEntity");
				}
			});
			// Reapplying the display name as alias keeps the column's original result name after
			// adaptation.
			return DraftModifier.adaptElement(ref, target, forDraftEntity, false, false).as(item.asValue().displayName());
		}
		return item;
	}
}
