/*
 * Tree root for a query whose source is a subselect; the caller supplies the row type.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsStructuredType;

public final class QatSelectRootNode extends QatTypeNode
{
    private final CqnSelect select;

    public QatSelectRootNode(CqnSelect select, CdsStructuredType rowType)
    {
        super(null, rowType);
        this.select = select;
    }

    public CqnSelect select()
    {
        return select;
    }

    @Override
    public void accept(QatVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String name()
    {
        return select.toJson();
    }

    /**
     * Always true, since this root is the query source itself.
     */
    @Override
    public boolean inSource()
    {
        return true;
    }
}
