package com.sap.cds.services.impl.draft;

import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;

import java.util.List;

/**
 * Rewrites one expand or inline of the target entity for one list of association directions: its
 * reference goes to the active or the draft entities, as {@link ReferenceModifier} does for
 * statements, and its items are adapted for the entity it reaches, as {@link ColumnsModifier}
 * does.
 */
public class SelectListModifier implements CqnModifier {

	private final CdsEntity target;
	private final List<Boolean> followActive;
	private final EventContext context;

	public SelectListModifier(CdsEntity target, List<Boolean> followActive, EventContext context) {
		this.target = target;
		this.followActive = followActive;
		this.context = context;
	}

	@Override
	public CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
			List<CqnSortSpecification> orderBy, CqnLimit limit) {
		StructuredTypeRef newRef = adapt(ref);
		ColumnsModifier columns = new ColumnsModifier(targetOf(newRef), context);
		return CqnModifier.super.expand(newRef, columns.items(items), columns.orderBy(orderBy), limit);
	}

	@Override
	public CqnSelectListItem inline(StructuredTypeRef ref, List<CqnSelectListItem> items) {
		StructuredTypeRef newRef = adapt(ref);
		return CqnModifier.super.inline(newRef, new ColumnsModifier(targetOf(newRef), context).items(items));
	}

	private StructuredTypeRef adapt(StructuredTypeRef ref) {
		// the reference is relative to the target, which therefore takes the place of the root
		return (StructuredTypeRef) new ReferenceModifier(target, followActive, true, context).ref(ref);
	}

	private CdsEntity targetOf(StructuredTypeRef ref) {
		CdsEntity entity = target;
		for (CqnReference.Segment segment : ref.segments()) {
			String id = ReferenceModifier.SIBLING_UNSECURED.equals(segment.id()) ? ReferenceModifier.SIBLING : segment.id();
			entity = entity.getTargetOf(id);
		}
		return entity;
	}

}
