/*
 * Callbacks per tree node kind, empty by default. Both root kinds fall back to visit(QatTypeNode),
 * so one override covers either root.
 */
package com.sap.cds.impl.qat;

public interface QatVisitor
{
    default void visit(QatTypeNode root)
    {
    }

    default void visit(QatEntityRootNode entity)
    {
        visit((QatTypeNode) entity);
    }

    default void visit(QatSelectRootNode select)
    {
        visit((QatTypeNode) select);
    }

    default void visit(QatElementNode element)
    {
    }

    default void visit(QatAssociationNode association)
    {
    }
}
