package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Optional;

/**
 * A join from the parent table to the association target.
 */
public class QatAssociationNode extends QatEntityNode
{
    private final QatAssociation association;

    public QatAssociationNode(QatNode parent, QatAssociation association, Optional<CqnPredicate> filter,
        boolean inSource)
    {
        super(parent, association.target(), filter, inSource);
        this.association = association;
    }

    public QatAssociation association()
    {
        return association;
    }

    @Override
    public String name()
    {
        // children are keyed by the association name, not by the target entity name
        return association.name();
    }

    @Override
    public void accept(QatVisitor visitor)
    {
        visitor.visit(this);
    }
}
