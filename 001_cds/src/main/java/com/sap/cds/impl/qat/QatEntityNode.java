package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

import java.util.Optional;

/**
 * A table of the query association tree: the root entity or an association target, with an
 * optional infix filter.
 */
public abstract class QatEntityNode extends QatTypeNode
{
    private final Optional<CqnPredicate> filter;
    private final boolean inSource;

    protected QatEntityNode(QatNode parent, CdsEntity entity, Optional<CqnPredicate> filter, boolean inSource)
    {
        super(parent, entity);
        this.filter = filter;
        this.inSource = inSource;
    }

    @Override
    public CdsEntity rowType()
    {
        return (CdsEntity) super.rowType();
    }

    public Optional<CqnPredicate> filter()
    {
        return filter;
    }

    @Override
    public boolean inSource()
    {
        return inSource;
    }
}
