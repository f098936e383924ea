/*
 * Tree node for a table-like row type that carries the table alias used in the generated SQL.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.reflect.CdsStructuredType;

public abstract class QatTypeNode extends QatNode
{
    private final CdsStructuredType rowType;
    /**
     * Stays null until QatBuilder assigns it after the tree is built.
     */
    private volatile String alias;

    public QatTypeNode(QatNode parent, CdsStructuredType rowType)
    {
        super(parent);
        this.rowType = rowType;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    @Override
    public String name()
    {
        return rowType.getName();
    }

    public String alias()
    {
        return alias;
    }

    public CdsStructuredType rowType()
    {
        return rowType;
    }
}
