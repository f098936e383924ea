package com.sap.cds.impl.qat;

/**
 * Walks a query association tree depth-first: each node is visited before its children, which
 * follow in insertion order.
 */
public class QatTraverser
{
    private final QatVisitor visitor;

    private QatTraverser(QatVisitor visitor)
    {
        this.visitor = visitor;
    }

    public static QatTraverser take(QatVisitor visitor)
    {
        return new QatTraverser(visitor);
    }

    public void traverse(QatNode node)
    {
        node.accept(visitor);
        node.children().forEach(this::traverse);
    }
}
