/*
 * Keeps an association's target entity, its name and its on condition in final fields set once by
 * the constructor, and QatAssociationNode reads the target and name from it.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

public class QatAssociation
{
    private final CdsEntity target;
    private final String name;
    private final CqnPredicate on;

    public QatAssociation(CdsEntity target, String name, CqnPredicate on)
    {
        this.target = target;
        this.name = name;
        this.on = on;
    }

    public CdsEntity target()
    {
        return target;
    }

    public String name()
    {
        return name;
    }

    public CqnPredicate on()
    {
        return on;
    }
}
