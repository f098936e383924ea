package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.utils.model.CdsModelUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A modifier that knows the entity its statement or expand targets. The nested items and order of
 * an expand are copied with a modifier of the same kind for the expand's target, which
 * {@link #create(CdsEntity)} provides, so nested expands are modified as well.
 */
public abstract class TargetAwareCqnModifier implements CqnModifier {

	private final CdsEntity target;

	protected TargetAwareCqnModifier(CdsEntity target) {
		this.target = target;
	}

	/**
	 * @return a modifier of the same kind for another target entity
	 */
	protected abstract TargetAwareCqnModifier create(CdsEntity target);

	public CdsEntity getTarget() {
		return target;
	}

	/**
	 * @return the entity the ref leads to from the target, null if it cannot be told (no target or
	 *         a "*" segment)
	 */
	protected CdsEntity getRefTarget(StructuredTypeRef ref) {
		return target == null ? null : CdsModelUtils.getRefTarget(ref, target);
	}

	@Override
	public CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
			List<CqnSortSpecification> orderBy, CqnLimit limit) {
		CdsEntity refTarget = getRefTarget(ref);
		if (refTarget != null) {
			TargetAwareCqnModifier nested = create(refTarget);
			items = ExpressionVisitor.copy(items, nested);
			orderBy = orderBy.stream().map(o -> ExpressionVisitor.copy(o, nested)).collect(Collectors.toList());
		}
		return CqnModifier.super.expand(ref, items, orderBy, limit);
	}

}
