package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Dialect-specific clauses of SQL statements.
 */
public interface StatementResolver
{
    /**
     * Tokens following FOR UPDATE that set the lock wait time.
     */
    Stream<String> timeout(Optional<CqnLock> lock);

    /**
     * Collation added after a WHERE condition or a sort item; none by default.
     */
    default Optional<String> collateClause(Locale locale)
    {
        return Optional.empty();
    }

    /**
     * Clause appended to the whole statement; none by default.
     */
    default Optional<String> collateClause(CqnStatement statement, Locale locale)
    {
        return Optional.empty();
    }
}
