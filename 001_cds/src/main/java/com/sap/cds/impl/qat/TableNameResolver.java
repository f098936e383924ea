/*
 * Maps a CDS entity to the table name written into the FROM clause.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.impl.Context;
import com.sap.cds.reflect.CdsEntity;

public interface TableNameResolver
{
    String tableName(Context context, CdsEntity entity);
}
