/*
 * Stands in the query association tree for one element, takes its name from that element and is
 * never part of the source path.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.reflect.CdsElement;

public class QatElementNode extends QatNode
{
    private final CdsElement element;

    public QatElementNode(QatNode parent, CdsElement element)
    {
        super(parent);
        this.element = element;
    }

    public CdsElement element()
    {
        return element;
    }

    @Override
    public String name()
    {
        return element.getName();
    }

    @Override
    public boolean inSource()
    {
        // only associations can be part of the source path
        return false;
    }

    @Override
    public void accept(QatVisitor visitor)
    {
        // The static type here selects the visitor's QatElementNode overload.
        visitor.visit(this);
    }
}
