/*
 * Tree root for a query whose source is an entity ref, holding the entity and the optional filter
 * of the ref's root segment; it has no parent.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

import java.util.Optional;

public final class QatEntityRootNode extends QatEntityNode
{
    public QatEntityRootNode(CdsEntity entity, Optional<CqnPredicate> filter)
    {
        super(null, entity, filter, true);
    }

    public QatEntityRootNode(CdsEntity entity)
    {
        this(entity, Optional.empty());
    }

    @Override
    public void accept(QatVisitor visitor)
    {
        visitor.visit(this);
    }
}
